/*
 * Presents the data lookup row layout as a binding with four typed child views, its root layout
 * and one DataLookup data variable. Rows are created through the inflate or bind factories, and
 * each of them passes recyclerview_lookup_item to the library. The subclass sets mDataLookup
 * through setDataLookup and maps the lookup's fields onto the checkbox and text views, while
 * getDataLookup reads the field back.
 */
package no.qualebex.collectorpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup;

public abstract class RecyclerviewLookupItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout dataLookupItemLayout;

  /**
   * Reflects the lookup's enabled value on each bind; a tap toggles it on screen, but nothing in
   * the binding writes that state back to the lookup.
   */
  @NonNull
  public final AppCompatCheckBox enabledCheckbox;

  /**
   * Located by id rather than filled from the lookup, so its text comes from the layout or from
   * code outside the binding.
   */
  @NonNull
  public final AppCompatTextView functionName;

  /**
   * Shows a label chosen from string resources by the lookup's function type, never the raw
   * number.
   */
  @NonNull
  public final AppCompatTextView functionType;

  /**
   * Receives the lookup description as it is; a null description clears it.
   */
  @NonNull
  public final AppCompatTextView lookupDescription;

  @Bindable
  protected DataLookup mDataLookup;

  protected RecyclerviewLookupItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout dataLookupItemLayout,
      AppCompatCheckBox enabledCheckbox, AppCompatTextView functionName,
      AppCompatTextView functionType, AppCompatTextView lookupDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dataLookupItemLayout = dataLookupItemLayout;
    this.enabledCheckbox = enabledCheckbox;
    this.functionName = functionName;
    this.functionType = functionType;
    this.lookupDescription = lookupDescription;
  }

  /**
   * Implementations keep the value in mDataLookup, because the view update reads that field.
   */
  public abstract void setDataLookup(@Nullable DataLookup dataLookup);

  @Nullable
  public DataLookup getDataLookup() {
    return mDataLookup;
  }

  @NonNull
  public static RecyclerviewLookupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewLookupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the row joins root at once; a RecyclerView item must be inflated with
    // false.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_lookup_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewLookupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewLookupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Detached inflation: a null parent means the root's layout params are not resolved against
    // any container.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_lookup_item, null, false, component);
  }

  public static RecyclerviewLookupItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewLookupItemBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of recyclerview_lookup_item for the cast to this type to hold.
    return (RecyclerviewLookupItemBinding)bind(component, view, R.layout.recyclerview_lookup_item);
  }
}
