package example.migration.transformers;

import example.gx.policymodel.Insured;
import example.migration.generated.policymodel.AbstractInsuredTransformer;

/**
 * Example transformer of a migration project: copies the insured's name and translates the state
 * name to its code through the StateCode table, counting the states seen.
 */
public class InsuredTransformer extends AbstractInsuredTransformer {
    private final Insured _source;

    public InsuredTransformer(Insured source) {
        _source = source;
    }

    @Override
    public String getKey() {
        return "insured";
    }

    @Override
    public void transformSimpleData() {
        setName(PolicyTransformer.value(_source.getName()));
        String state = PolicyTransformer.value(_source.getState());
        if (state != null) {
            setState(translate("StateCode", "State", state));
            addStatistic("Insured", "State", state);
        }
    }

    @Override
    public void transformChildren() {
    }
}
