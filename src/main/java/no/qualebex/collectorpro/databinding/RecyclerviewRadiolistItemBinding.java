package no.qualebex.collectorpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import no.qualebex.collectorpro.R;

/**
 * Binding for R.layout.recyclerview_radiolist_item: one list item text with a yes/no radio group.
 * It declares no bindable variable, so the adapter fills the views itself.
 */
public abstract class RecyclerviewRadiolistItemBinding extends ViewDataBinding {
  @NonNull
  public final RadioGroup rbGroupYesNo;

  @NonNull
  public final AppCompatRadioButton rbNo;

  @NonNull
  public final AppCompatRadioButton rbYes;

  @NonNull
  public final AppCompatTextView txtValue;

  protected RecyclerviewRadiolistItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RadioGroup rbGroupYesNo, AppCompatRadioButton rbNo,
      AppCompatRadioButton rbYes, AppCompatTextView txtValue) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rbGroupYesNo = rbGroupYesNo;
    this.rbNo = rbNo;
    this.rbYes = rbYes;
    this.txtValue = txtValue;
  }

  @NonNull
  public static RecyclerviewRadiolistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewRadiolistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_radiolist_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewRadiolistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewRadiolistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_radiolist_item, null, false, component);
  }

  public static RecyclerviewRadiolistItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewRadiolistItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (RecyclerviewRadiolistItemBinding)bind(component, view, R.layout.recyclerview_radiolist_item);
  }
}
