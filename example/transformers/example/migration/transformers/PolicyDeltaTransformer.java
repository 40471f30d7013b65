package example.migration.transformers;

import com.talvobex.pc.dm.util.Delta;
import com.talvobex.pc.dm.util.DeltaReport;

import example.gx.policymodel.Policy;

import java.util.List;

/**
 * Example delta transformer of a migration project: runs the policy transformers over each
 * document, keeping the working set of the previous one, and returns the deltas between the two.
 */
public class PolicyDeltaTransformer implements DeltaReport.DeltaTransformer {
    private final PolicyTransformer _transformer = new PolicyTransformer();

    @Override
    public Class<?> getJAXBClass() {
        return Policy.class;
    }

    @Override
    public List<Delta> processDelta(Object xmlObject) {
        _transformer.setSource((Policy) xmlObject);
        _transformer.reset();
        _transformer.initWorkingSet();
        _transformer.initStatistics();
        _transformer.transformSimpleData();
        _transformer.setCurrentKey();
        _transformer.transformChildren();
        _transformer.popKey();
        return _transformer.generateDeltas();
    }
}
