/*
 * Copies a policy document into the generated policy transformer: simple fields first, then one
 * child transformer for the insured and one for each vehicle entry. setSource must be called
 * before getKey or the transform methods, because each of them reads the source.
 */
package example.migration.transformers;

import example.gx.policymodel.Policy;
import example.gx.vehicle.Vehicle;
import example.migration.generated.policymodel.AbstractPolicyTransformer;

import javax.xml.bind.JAXBElement;

/**
 * Example transformer of a migration project: copies a policy, keyed by its number, with its
 * insured and vehicles.
 */
public class PolicyTransformer extends AbstractPolicyTransformer {
    private Policy _source;

    public void setSource(Policy source) {
        _source = source;
    }

    /**
     * Unwraps an optional JAXB element and gives null when the element is absent; the insured and
     * vehicle transformers use it too.
     */
    static <T> T value(JAXBElement<T> element) {
        return element != null ? element.getValue() : null;
    }

    @Override
    public String getKey() {
        return value(_source.getPolicyNumber());
    }

    @Override
    public void transformSimpleData() {
        setPolicyNumber(value(_source.getPolicyNumber()));
        setPremium(value(_source.getPremium()));
        setEffectiveDate(value(_source.getEffectiveDate()));
    }

    @Override
    public void transformChildren() {
        if (value(_source.getInsured()) != null) {
            setInsured(new InsuredTransformer(value(_source.getInsured())));
        }
        if (value(_source.getVehicles()) != null) {
            for (Vehicle vehicle : value(_source.getVehicles()).getEntry()) {
                addVehicle(new VehicleTransformer(vehicle));
            }
        }
    }
}
