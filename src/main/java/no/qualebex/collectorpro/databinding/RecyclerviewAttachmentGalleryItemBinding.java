/*
 * Gives the attachment gallery row layout a typed binding that exposes its file-name text view and
 * its root constraint layout, and carries no data variable. Every factory hands the library's
 * inflateInternal or bind the same layout resource, so callers never supply the id themselves. The
 * three-argument and one-argument inflate forms only add the default binding component and then
 * delegate to their deprecated twins.
 */
package no.qualebex.collectorpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import no.qualebex.collectorpro.R;

public abstract class RecyclerviewAttachmentGalleryItemBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView attachmentFileNameTextView;

  @NonNull
  public final ConstraintLayout fileAttachmentItemLayout;

  /**
   * Receives views a subclass has already located; the local field count tells the base class how
   * many observable fields it must track for this row.
   */
  protected RecyclerviewAttachmentGalleryItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView attachmentFileNameTextView,
      ConstraintLayout fileAttachmentItemLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.attachmentFileNameTextView = attachmentFileNameTextView;
    this.fileAttachmentItemLayout = fileAttachmentItemLayout;
  }

  @NonNull
  public static RecyclerviewAttachmentGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewAttachmentGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the row is added to root at once; a RecyclerView item must be
    // inflated with false, because the list attaches item views itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_attachment_gallery_item, root, attachToRoot, component);
  }

  @NonNull
  public static RecyclerviewAttachmentGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecyclerviewAttachmentGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent the row comes back detached, and the layout_ attributes on its root
    // element are not resolved against any parent.
    return ViewDataBinding.inflateInternal(inflater, R.layout.recyclerview_attachment_gallery_item, null, false, component);
  }

  public static RecyclerviewAttachmentGalleryItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecyclerviewAttachmentGalleryItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The result is cast to this type, so view must be the root of this same layout.
    return (RecyclerviewAttachmentGalleryItemBinding)bind(component, view, R.layout.recyclerview_attachment_gallery_item);
  }
}
