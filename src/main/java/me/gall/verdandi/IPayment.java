package me.gall.verdandi;

/**
 * Payment, loaded by APIBridge from impl.Payment.
 */
public interface IPayment {
}
