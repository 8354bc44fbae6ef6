/*
 * Turns the object database row layout into a binding that exposes the root constraint layout and
 * holds one ObjectDbItem from the object selector activity. Each factory passes
 * recyclerview_object_db_item to the library's inflate or bind. Callers then supply the item
 * through setObjectDbItem, which the subclass implements, and getObjectDbItem reads back the
 * stored mObjectDbItem.
 */
package no.qualebex.collectorpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.ui.datafields.subactivities.object.ObjectDbSelectorActivity;

public abstract class RecyclerviewObjectDbItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout objectDbItemLayout;

  /**
   * Holds the row's current item; null is accepted, and the setter is the only path that writes
   * it.
   */
  @Bindable
  protected ObjectDbSelectorActivity.ObjectDbItem mObjectDbItem;

  /**
   * Only the root layout is handed up; any views that display the item belong to the subclass.
   */
  protected RecyclerviewObjectDbItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout objectDbItemLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.objectDbItemLayout = objectDbItemLayout;
  }

  /**
   * Implementations keep the item in mObjectDbItem, which getObjectDbItem returns and the view
   * update reads.
   */
  public abstract void setObjectDbItem(@Nullable ObjectDbSelectorActivity.ObjectDbItem objectDbItem);

  @Nullable
  public ObjectDbSelectorActivity.ObjectDbItem getObjectDbItem() {
    return mObjectDbItem;
  }

  @NonNull
  public static RecyclerviewObjectDbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component held by DataBindingUtil, so no component has to be passed
    // in.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewObjectDbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true attaches the row to root at once; a RecyclerView item must be inflated
    // with false.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_object_db_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewObjectDbItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewObjectDbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The row is inflated without a parent, so it comes back detached and its root layout params
    // are not resolved.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_object_db_item, null, false, component);
  }

  public static RecyclerviewObjectDbItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewObjectDbItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The returned binding is cast to this type, so view must be the root of
    // recyclerview_object_db_item.
    return (RecyclerviewObjectDbItemBinding)bind(component, view, R.layout.recyclerview_object_db_item);
  }
}
