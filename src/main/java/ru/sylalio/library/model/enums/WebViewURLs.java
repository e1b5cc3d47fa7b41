/*
 * Five constants naming the web pages, such as delivery and payment.
 */
package ru.sylalio.library.model.enums;

public enum WebViewURLs
{
    ABOUT_COMPANY, DELIVERY, DELIVERY_SUBURB, PAYMENT, LICENSE
}
