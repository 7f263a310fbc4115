/*
 * Loads the header and production schedule entry fields that ProLineRuleDefSubmitValidator reads
 * and registers that validator. The validator then chooses by operation key between the entry
 * period checks and the check for an existing audited rule.
 */
package kd.mmc.pfcs.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProLineRuleDefSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Every field the validator reads is listed here: createorg and prolinenum feed the
     * audited-rule lookup, while the four grouping fields and both period dates feed the entry
     * checks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("prodorg");
        e.getFieldKeys().add("prolinenum");
        e.getFieldKeys().add("baseid");
        e.getFieldKeys().add("m_entryentity.pronum");
        e.getFieldKeys().add("m_entryentity.kitresource");
        e.getFieldKeys().add("m_entryentity.seq");
        e.getFieldKeys().add("m_entryentity.prolineprio");
        e.getFieldKeys().add("m_entryentity.protype");
        e.getFieldKeys().add("m_entryentity.effectperiod_startdate");
        e.getFieldKeys().add("m_entryentity.effectperiod_enddate");
        e.getFieldKeys().add("m_entryentity.baseunit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        ProLineRuleDefSubmitValidator validator = new ProLineRuleDefSubmitValidator();
        e.addValidator(validator);
    }
}
