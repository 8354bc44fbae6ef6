package no.qualebex.collectorpro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Dirty bits: 0x1 means objectDbItem was set, 0x2 means everything was invalidated. executeBindings
 * acts on either bit (mask 0x3).
 */
public class RecyclerviewObjectDbItemBindingImpl extends RecyclerviewObjectDbItemBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView1;

    /**
     * Starts with all bits set, so bindings count as pending until invalidateAll narrows the value
     * to 0x2.
     */
    private long mDirtyFlags = -1L;

    public RecyclerviewObjectDbItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 slots are filled: 0 is the root layout and 1 is the label text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private RecyclerviewObjectDbItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        this.mboundView1 = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.mboundView1.setTag(null);
        // Clears the tags mapBindings used to find these views.
        this.objectDbItemLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Id 4 is the only variable this layout accepts. Other ids return false.
        if (4 == variableId) {
            setObjectDbItem((no.qualebex.collectorpro.ui.datafields.subactivities.object.ObjectDbSelectorActivity.ObjectDbItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setObjectDbItem(@Nullable no.qualebex.collectorpro.ui.datafields.subactivities.object.ObjectDbSelectorActivity.ObjectDbItem ObjectDbItem) {
        this.mObjectDbItem = ObjectDbItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners are notified first. The label itself updates when the scheduled binding runs.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a set that happens during the
            // pass triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        no.qualebex.collectorpro.ui.datafields.subactivities.object.ObjectDbSelectorActivity.ObjectDbItem objectDbItem = mObjectDbItem;
        java.lang.String objectDbItemName = null;

        if ((dirtyFlags & 0x3L) != 0) {
                // The item name is shown as is. A null item clears the label.
                if (objectDbItem != null) {
                    // read objectDbItem.getName()
                    objectDbItemName = objectDbItem.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, objectDbItemName);
        }
    }
}
