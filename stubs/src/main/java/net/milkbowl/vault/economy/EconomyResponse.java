// Stand-in for Vault's API (net.milkbowl.vault.economy.EconomyResponse): the real Vault is served
// by no registry here. Only the public shape plugins compile against.
package net.milkbowl.vault.economy;

/**
 * Outcome of an economy call: the amount it concerned, the balance afterwards, the result type
 * and an error message for failures.
 */
public class EconomyResponse {

    /** Result of an economy call. */
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    /** Amount the call concerned. */
    public final double amount;
    /** Balance after the call. */
    public final double balance;
    /** Whether the call succeeded, failed or is not implemented. */
    public final ResponseType type;
    /** Human-readable reason of a failure, or {@code null}. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /** @return {@code true} only for {@link ResponseType#SUCCESS} */
    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
