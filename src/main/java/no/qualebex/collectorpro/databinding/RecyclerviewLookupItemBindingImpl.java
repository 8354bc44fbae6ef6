/*
 * Maps a DataLookup onto its row: enabled becomes the checkbox state, description the description
 * text, and functionType a localized label. setDataLookup, also reached through setVariable with
 * id 2, and invalidateAll mark dirty bits and request a rebind. executeBindings snapshots and
 * clears the bits under lock, reads the three properties once, derives the checkbox state and
 * label, and pushes all three values when either bit is set.
 */
package no.qualebex.collectorpro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.qualebex.collectorpro.R;

public class RecyclerviewLookupItemBindingImpl extends RecyclerviewLookupItemBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // function_name is registered at index 4 so mapBindings finds it by id; it has no binding
        // expression, which is why the constructor leaves its tag alone.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.function_name, 4);
    }

    /**
     * All bits set at first; invalidateAll in the constructor replaces them with 0x2 before any
     * bind runs.
     */
    private long mDirtyFlags = -1L;

    public RecyclerviewLookupItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: 0 root layout, 1 checkbox, 2 description, 3 function type label, 4 function
        // name.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private RecyclerviewLookupItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order differs from the parameter order, so functionName takes slot 4 and
        // lookupDescription slot 2; changing one side without the other puts views in the wrong
        // fields.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.dataLookupItemLayout.setTag(null);
        this.enabledCheckbox.setTag(null);
        this.functionType.setTag(null);
        this.lookupDescription.setTag(null);
        setRootTag(root);
        // The first pass runs with no lookup: the box is unchecked, the label is the registration
        // string and the description is cleared.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning 0x2 rather than OR-ing drops earlier bits, yet it still satisfies the 0x3
            // mask in executeBindings.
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
        if (2 == variableId) {
            // Any other type under id 2 fails the cast with ClassCastException; unknown ids return
            // false.
            setDataLookup((no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDataLookup(@Nullable no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup DataLookup) {
        this.mDataLookup = DataLookup;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners watching property id 2 are told of the change before the rebind is requested.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes never mark this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags in one locked step lets a setter running during this
            // pass set a new bit and schedule another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup dataLookup = mDataLookup;
        int dataLookupEnabled = 0;
        java.lang.String dataLookupDescription = null;
        int dataLookupFunctionType = 0;
        boolean dataLookupEnabledInt0 = false;
        java.lang.String dataLookupFunctionTypeFalseDataLookupFun = null;
        boolean dataLookupFunctionTypeInt0 = false;

        if ((dirtyFlags & 0x3L) != 0) {
                // When dataLookup is null the defaults stay at 0 and null, so a blank row shows
                // the registration label and an unchecked box.
                if (dataLookup != null) {
                    // read dataLookup.functionType
                    dataLookupFunctionType = dataLookup.getFunctionType();
                    // read dataLookup.description
                    dataLookupDescription = dataLookup.getDescription();
                    // read dataLookup.enabled
                    dataLookupEnabled = dataLookup.getEnabled();
                }

                // read (dataLookup.functionType) == (0)
                dataLookupFunctionTypeInt0 = (dataLookupFunctionType) == (0);
                // read (dataLookup.enabled) == (1)
                dataLookupEnabledInt0 = (dataLookupEnabled) == (1);
            if((dirtyFlags & 0x3L) != 0) {
                if(dataLookupFunctionTypeInt0) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // read (dataLookup.functionType) == (0) ? @string/registration : @string/workOrder
                dataLookupFunctionTypeFalseDataLookupFun = ((dataLookupFunctionTypeInt0) ? (this.functionType.getResources().getString(R.string.registration)) : (this.functionType.getResources().getString(R.string.workOrder)));
        }
        // The label above is read through the function type view's resources, so it follows the
        // current locale: functionType 0 yields the registration string, and any other value, such
        // as 1 or 5, the work order string.
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.enabledCheckbox, dataLookupEnabledInt0);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.functionType, dataLookupFunctionTypeFalseDataLookupFun);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lookupDescription, dataLookupDescription);
        }
    }
}
