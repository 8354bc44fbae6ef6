/*
 * Wraps the NVDB item row layout in a binding that carries one ObjectHolder from the NVDB selector
 * activity as its data variable. The static factories inflate or bind recyclerview_nvdb_item
 * through the library. setNvdbItem, left to the subclass, stores the holder in mNvdbItem and
 * schedules the update that shows it, and getNvdbItem returns the stored holder.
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
import no.qualebex.collectorpro.ui.datafields.subactivities.nvdb.NvdbObjectSelectorActivity;

public abstract class RecyclerviewNvdbItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout nvdbItemLayout;

  /**
   * May be null, in which case the row's text is cleared on the next bind.
   */
  @Bindable
  protected NvdbObjectSelectorActivity.ObjectHolder mNvdbItem;

  /**
   * Only the root layout is exposed; the text view that shows the holder stays private to the
   * subclass.
   */
  protected RecyclerviewNvdbItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout nvdbItemLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nvdbItemLayout = nvdbItemLayout;
  }

  /**
   * Implementations store the holder in mNvdbItem before requesting the rebind that reads it.
   */
  public abstract void setNvdbItem(@Nullable NvdbObjectSelectorActivity.ObjectHolder nvdbItem);

  @Nullable
  public NvdbObjectSelectorActivity.ObjectHolder getNvdbItem() {
    return mNvdbItem;
  }

  @NonNull
  public static RecyclerviewNvdbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewNvdbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the row to root immediately; RecyclerView items need false, since the
    // list attaches them.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_nvdb_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewNvdbItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewNvdbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent the row is returned unattached and its XML layout params are not applied
    // against a container.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_nvdb_item, null, false, component);
  }

  public static RecyclerviewNvdbItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewNvdbItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires view to be the root of recyclerview_nvdb_item.
    return (RecyclerviewNvdbItemBinding)bind(component, view, R.layout.recyclerview_nvdb_item);
  }
}
