/*
 * Keeps the attachment row's text in step with its AttachmentFile variable through a dirty-flag
 * scheme. Setting the file, directly or via setVariable with id 1, sets bit 0x1; invalidateAll
 * sets bit 0x2, and both ask the base class to rebind. executeBindings later takes and clears the
 * flags under the object's lock and, if either bit was set, writes the file's name into the text
 * view.
 */
package no.qualebex.collectorpro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RecyclerviewFileAttachmentBindingImpl extends RecyclerviewFileAttachmentBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts and no views found purely by id; both bound views are
        // located through their binding tags.
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView1;

    /**
     * Starts with every bit set; the constructor's invalidateAll then narrows this to 0x2, so the
     * first pass still refreshes the text.
     */
    private long mDirtyFlags = -1L;

    public RecyclerviewFileAttachmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 2 sizes the array of located views: index 0 is the root constraint layout and
        // index 1 the file-name text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private RecyclerviewFileAttachmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        // The binding tags only served mapBindings to find these views, so they are cleared once
        // the views are held.
        this.fileAttachmentItemLayout.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Forces an initial bind even before any file is set, which writes a null name to the text
        // view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Plain assignment rather than OR replaces any earlier pending bits, yet 0x2 alone
            // still passes the 0x3 check in executeBindings.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            // A non-AttachmentFile value for id 1 makes the cast throw ClassCastException; any
            // other id returns false and changes nothing.
            setAttachmentFile((no.qualebex.collectorpro.domain.work_order.AttachmentFile) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAttachmentFile(@Nullable no.qualebex.collectorpro.domain.work_order.AttachmentFile AttachmentFile) {
        this.mAttachmentFile = AttachmentFile;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners registered for property id 1 hear of the change before the rebind is
        // scheduled.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never causes a rebind here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags together means a setter that runs during this pass
            // marks a fresh bit and triggers another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String attachmentFileName = null;
        no.qualebex.collectorpro.domain.work_order.AttachmentFile attachmentFile = mAttachmentFile;

        if ((dirtyFlags & 0x3L) != 0) {
                // A null file leaves attachmentFileName null, which clears the text view.
                if (attachmentFile != null) {
                    // read attachmentFile.name
                    attachmentFileName = attachmentFile.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, attachmentFileName);
        }
    }
}
