package d.b.a.c;

/**
 * Stand-in for the Play Billing Library's client state listener: setup finished, or the
 * connection to the store lost.
 */
public interface f_2 {
    void f(h billingResult);

    void h();
}
