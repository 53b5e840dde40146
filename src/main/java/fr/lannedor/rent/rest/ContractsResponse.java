/*
 * Maps the Contracts reply: a required error code and message, then Contract elements read as
 * RentalContract objects.
 */
package fr.lannedor.rent.rest;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import fr.lannedor.rent.model.RentalContract;

@Root(name = "Contracts")
public class ContractsResponse {
    @Element(name = "CodeErreur")
    String errorCode;

    @Element(name = "MessageErreur")
    String errorMessage;

    /**
     * Inline, so Contract elements sit directly under the root with no wrapper.
     */
    @ElementList(inline = true, name = "Contract")
    List<RentalContract> contractList;
}
