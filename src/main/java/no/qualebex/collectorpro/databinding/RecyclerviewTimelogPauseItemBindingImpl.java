package no.qualebex.collectorpro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Dirty bits: 0x1 means pauseTimeItem was set, 0x2 means everything was invalidated. executeBindings
 * acts on either bit (mask 0x3).
 */
public class RecyclerviewTimelogPauseItemBindingImpl extends RecyclerviewTimelogPauseItemBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(no.qualebex.collectorpro.R.id.delBtn, 2);
    }

    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView1;

    /**
     * Starts with all bits set, so bindings count as pending until invalidateAll narrows the value
     * to 0x2.
     */
    private long mDirtyFlags = -1L;

    public RecyclerviewTimelogPauseItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 slots: 0 is the root layout, 1 the pause text and 2 the delete button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private RecyclerviewTimelogPauseItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[2]
            );
        this.mboundView1 = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.mboundView1.setTag(null);
        // Clears the tags mapBindings used to find these views.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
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
        // Id 5 is the only variable this layout accepts. Other ids return false.
        if (5 == variableId) {
            setPauseTimeItem((no.qualebex.collectorpro.ui.datafields.fields.TimeLog.PauseTimeItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPauseTimeItem(@Nullable no.qualebex.collectorpro.ui.datafields.fields.TimeLog.PauseTimeItem PauseTimeItem) {
        this.mPauseTimeItem = PauseTimeItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners are notified first. The label itself updates when the scheduled binding runs.
        notifyPropertyChanged(5);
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
        no.qualebex.collectorpro.ui.datafields.fields.TimeLog.PauseTimeItem pauseTimeItem = mPauseTimeItem;
        java.lang.String pauseTimeItemValue = null;

        if ((dirtyFlags & 0x3L) != 0) {
                // The pause time is shown as is. A null item clears the text.
                if (pauseTimeItem != null) {
                    // read pauseTimeItem.getValue()
                    pauseTimeItemValue = pauseTimeItem.getValue();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, pauseTimeItemValue);
        }
    }
}
