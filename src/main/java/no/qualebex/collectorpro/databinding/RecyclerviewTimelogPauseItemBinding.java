package no.qualebex.collectorpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.ui.datafields.fields.TimeLog;

/**
 * Binding for R.layout.recyclerview_timelog_pause_item with one bindable PauseTimeItem, whose value
 * is shown as the row text. The delete button is exposed as a field.
 */
public abstract class RecyclerviewTimelogPauseItemBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageButton delBtn;

  /**
   * Assign only through setPauseTimeItem, so the subclass can mark the binding dirty and rebind.
   */
  @Bindable
  protected TimeLog.PauseTimeItem mPauseTimeItem;

  protected RecyclerviewTimelogPauseItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatImageButton delBtn) {
    super(_bindingComponent, _root, _localFieldCount);
    this.delBtn = delBtn;
  }

  public abstract void setPauseTimeItem(@Nullable TimeLog.PauseTimeItem pauseTimeItem);

  @Nullable
  public TimeLog.PauseTimeItem getPauseTimeItem() {
    return mPauseTimeItem;
  }

  @NonNull
  public static RecyclerviewTimelogPauseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewTimelogPauseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_timelog_pause_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewTimelogPauseItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewTimelogPauseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_timelog_pause_item, null, false, component);
  }

  public static RecyclerviewTimelogPauseItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewTimelogPauseItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (RecyclerviewTimelogPauseItemBinding)bind(component, view, R.layout.recyclerview_timelog_pause_item);
  }
}
