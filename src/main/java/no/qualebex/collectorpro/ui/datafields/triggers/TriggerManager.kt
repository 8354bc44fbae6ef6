package no.qualebex.collectorpro.ui.datafields.triggers

import android.content.Context
import android.os.Bundle
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.ui.datafields.Field

/**
 * Class that enables the attachment of registered Triggers
 * to their corresponding fields. Each trigger needs to be added to the
 * executeTrigger method. Note that a single trigger can be attached to multiple fields.
 *
 * Best practice is to attach triggers using the lists of fields/controls.
 *
 */
// Current solution limitations are:
// - an event/action solution is hardcoded and manually updated
// - each event has only one action
class TriggerManager {
    /**
     * Maps numeric trigger event ids. Any id other than 1 becomes ERR, and attach ignores it.
     */
    private enum class Event(private val id: Int) {
        ERR(0), ON_VALUE_CHANGE(1);

        companion object {
            fun getEvent(type: Int): Event {
                return if (type == ON_VALUE_CHANGE.id) ON_VALUE_CHANGE
                else ERR
            }
        }
        
    } // end of enum class Event

    fun attach(fieldList: ArrayList<Field>,functionDetailsBundle: Bundle, context: Context,workOrderUploader: WorkOrderUploader) {
        for (field in fieldList) {
            if (!field.fieldSettings.hasTriggers())
                continue  // go to the next field
            LogUtility.i(TAG, "attach >> data field title: ${field.fieldSettings.title}")
            // TODO: the solution would be to have a trigger class that can attaches itself to the correct field/control event
            val triggers = field.fieldSettings.triggers!!
            for (trigger in triggers ) {
                LogUtility.i(TAG, "attach >> Trigger: $trigger")
                val event = Event.getEvent(trigger.event)
                // Each value-change trigger adds its own listener, so a field with several
                // triggers runs all of them.
                if (event == Event.ON_VALUE_CHANGE) {                    
                    LogUtility.i(TAG, "attached to event: ON_VALUE_CHANGE")
                    field.addOnValueChangeListener(object: Field.SetValueListener{
                        override fun onValueChange(value: String) {
                            LogUtility.i(TAG, "onValueChange: $value")
                            // A fresh bundle is built and its settings are parsed on every change,
                            // so each run sees the field's current value.
                            executeTrigger(trigger.dataFieldTriggerName, TriggerBundle(context, field,functionDetailsBundle).apply {
                                setSettings(trigger.triggerSettings)
                            },workOrderUploader)
                        }
                    })
                }
            }
        }// end of for loop
    }  // end of attach method

    private fun executeTrigger(triggerName: String, triggerBundle: TriggerBundle,workOrderUploader: WorkOrderUploader) {
        // Matches by class simple name, so the configured name must be exactly "CarChange". A new
        // instance per run keeps no state between runs.
        if (triggerName == CarChange::class.java.simpleName) {
            val carChange = CarChange()
            carChange.executeTrigger(triggerBundle,workOrderUploader)
        } else {
            LogUtility.e(TAG, "Trigger with the following name does not exist: $triggerName")
        }
    } // end of executeTrigger method

    companion object {
        private const val TAG = "TriggerManager"
    }
}  // end of class TriggerManager
