package de.quanerio.coinsystem.api;

import de.quanerio.coinsystem.api.enums.TransferResult;

/**
 * Result of a {@link CoinSystemAPI#transferTaxed} operation.
 *
 * <p>Contains the gross amount, the net amount and the tax amount of the transfer.
 *
 * <p>Immutable. Instances come only from the two package-level factories, so outside code cannot
 * construct arbitrary results.
 */
public final class TaxedTransferResult {

    private final TransferResult result;
    private final double grossAmount;
    private final double netAmount;
    private final double taxAmount;
    private final String txId;

    private TaxedTransferResult(TransferResult result, double grossAmount, double netAmount, double taxAmount, String txId) {
        this.result = result;
        this.grossAmount = grossAmount;
        this.netAmount = netAmount;
        this.taxAmount = taxAmount;
        this.txId = txId;
    }

    // package-private factories
    static TaxedTransferResult success(double gross, double net, double tax, String txId) {
        // The caller supplies all three amounts; no relation between them is computed or checked
        // here.
        return new TaxedTransferResult(TransferResult.SUCCESS, gross, net, tax, txId);
    }

    /**
     * Keeps the requested gross amount and zeroes the rest. For example, failed(r, 50.0) gives
     * gross 50.0, net 0.0, tax 0.0 and a null txId.
     */
    static TaxedTransferResult failed(TransferResult result, double gross) {
        return new TaxedTransferResult(result, gross, 0.0, 0.0, null);
    }

    /**
     * True only for SUCCESS. Every other result counts as a failure.
     */
    public boolean isSuccess() { return result == TransferResult.SUCCESS; }

    public TransferResult getResult() { return result; }

    /** @return the gross transfer amount */
    public double getGrossAmount() { return grossAmount; }

    /** @return the net transfer amount */
    public double getNetAmount() { return netAmount; }

    /** @return the tax amount */
    public double getTaxAmount() { return taxAmount; }

    /** @return the transaction ID, or {@code null} on failure */
    public String getTxId() { return txId; }
}
