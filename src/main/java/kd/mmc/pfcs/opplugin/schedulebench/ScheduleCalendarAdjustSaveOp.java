/*
 * Sets up the save operation for calendar adjustments. It loads each shift's start time, end time
 * and cross-day flag, and registers ScheduleCalendarAdjustValidator, which reads those three
 * fields to reject overlapping shifts.
 */
package kd.mmc.pfcs.opplugin.schedulebench;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pfcs.opplugin.schedulebench.validators.ScheduleCalendarAdjustValidator;

public class ScheduleCalendarAdjustSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("workstarttime");
        e.getFieldKeys().add("workendtime");
        e.getFieldKeys().add("iscross");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ScheduleCalendarAdjustValidator());
    }
}
