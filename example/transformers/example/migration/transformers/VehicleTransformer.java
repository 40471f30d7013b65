/*
 * Copies one vehicle's VIN, make and year into the generated vehicle transformer, keyed by the
 * VIN; the key is null when the VIN element is absent.
 */
package example.migration.transformers;

import example.gx.vehicle.Vehicle;
import example.migration.generated.vehicle.AbstractVehicleTransformer;

/**
 * Example transformer of a migration project: copies a vehicle, keyed by its VIN.
 */
public class VehicleTransformer extends AbstractVehicleTransformer {
    /**
     * Set once by the constructor, and read by every other method.
     */
    private final Vehicle _source;

    public VehicleTransformer(Vehicle source) {
        _source = source;
    }

    @Override
    public String getKey() {
        return PolicyTransformer.value(_source.getVin());
    }

    @Override
    public void transformSimpleData() {
        setVin(PolicyTransformer.value(_source.getVin()));
        setMake(PolicyTransformer.value(_source.getMake()));
        setYear(PolicyTransformer.value(_source.getYear()));
    }

    /**
     * A vehicle has no nested transformers.
     */
    @Override
    public void transformChildren() {
    }
}
