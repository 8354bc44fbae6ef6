package androidx.databinding;

/**
 * App-level mapper that DataBindingUtil's static initialiser creates. It merges the app module's
 * mapper, which in turn lists the library mappers as its dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new no.qualebex.collectorpro.DataBinderMapperImpl());
  }
}
