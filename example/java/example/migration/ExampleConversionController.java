/*
 * Converts each staging record into one wrapped output record and one length statistic, and
 * rejects a blank or missing payload with an EMPTY_RECORD error.
 */
package example.migration;

import com.talvobex.pc.dm.controllers.ConversionController;
import com.talvobex.pc.dm.controllers.ProcessedResult;
import com.talvobex.pc.dm.data.access.DAStatisticsRecord;
import com.talvobex.pc.dm.data.access.DATransactionRecord;
import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Example conversion of a migration project: wraps each payload in a Converted element, records
 * its length as a statistic, and rejects an empty payload.
 */
public class ExampleConversionController extends ConversionController {

    @Override
    protected List<ProcessedResult> createTargetRecords(DATransactionRecord record, DATransactionRecord priorRecord) {
        // A null payload trims to an empty string, so it fails the same way as a blank one.
        String payload = StringUtils.trimToEmpty(record.getPayload());
        if (payload.isEmpty()) {
            throw new TRException(TRCode.EMPTY_RECORD, "empty payload for sequence " + record.getSequenceNumber());
        }
        // Only an XML declaration at the very start is removed, so the rest of the payload can sit
        // inside the Converted element.
        payload = payload.replaceFirst("^<\\?xml[^>]*\\?>", "");

        DATransactionRecord converted = new DATransactionRecord();
        converted.setPayloadType(record.getPayloadType());
        converted.setPayload("<Converted>" + payload + "</Converted>");

        DAStatisticsRecord statistic = new DAStatisticsRecord();
        statistic.setEntityName(record.getPayloadType());
        statistic.setFieldName("PayloadLength");
        // The length is taken after trimming and stripping but before wrapping, so
        // "<Policy>1</Policy>" gives 18.
        statistic.setFieldIntValue(payload.length());

        // Each input record yields exactly one result, which carries a single statistic.
        return Collections.singletonList(new ProcessedResult(converted, Collections.singletonList(statistic)));
    }
}
