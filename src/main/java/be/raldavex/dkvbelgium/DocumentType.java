/*
 * Enumerates three document kinds: green receipt, medical expenses, insurance settlement.
 */
package be.raldavex.dkvbelgium;

public enum DocumentType {

    GREEN_RECEIPT,
    MEDICAL_EXPENSES,
    HEALTH_INSURANCE_SETTLEMENT

}
