/*
 * Exposes the file attachment row layout as a binding whose single data variable, an
 * AttachmentFile, drives the row's content. Callers inflate or bind the row through the static
 * factories and then hand it a file with setAttachmentFile. The subclass stores the value in
 * mAttachmentFile and schedules the view update, while getAttachmentFile just reads that field
 * back.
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
import no.qualebex.collectorpro.domain.work_order.AttachmentFile;

public abstract class RecyclerviewFileAttachmentBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout fileAttachmentItemLayout;

  /**
   * Written only through the subclass setter; null is accepted and clears the row's text on the
   * next bind.
   */
  @Bindable
  protected AttachmentFile mAttachmentFile;

  protected RecyclerviewFileAttachmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout fileAttachmentItemLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fileAttachmentItemLayout = fileAttachmentItemLayout;
  }

  /**
   * Implementations keep the value in mAttachmentFile before requesting a rebind, since the view
   * update reads that field rather than the argument.
   */
  public abstract void setAttachmentFile(@Nullable AttachmentFile attachmentFile);

  @Nullable
  public AttachmentFile getAttachmentFile() {
    return mAttachmentFile;
  }

  @NonNull
  public static RecyclerviewFileAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewFileAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Delegates with this row's layout id; pass false for attachToRoot when the row goes into a
    // RecyclerView, because the list adds item views itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_file_attachment, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewFileAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewFileAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned root is detached and its XML layout params are not
    // applied against a parent.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_file_attachment, null, false, component);
  }

  public static RecyclerviewFileAttachmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewFileAttachmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast to this type only holds when view is the root of recyclerview_file_attachment.
    return (RecyclerviewFileAttachmentBinding)bind(component, view, R.layout.recyclerview_file_attachment);
  }
}
