package d.b.a.c;

/**
 * Stand-in for the Play Billing Library's acknowledge listener: told the result of an
 * acknowledgement.
 */
public interface c_2 {
    void d(h billingResult);
}
