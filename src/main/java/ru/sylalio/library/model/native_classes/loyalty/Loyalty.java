/*
 * Parsed loyalty offer that two setters complete: card_types can be swapped and offerId must be
 * filled in before the offer is cached.
 */
package ru.sylalio.library.model.native_classes.loyalty;

/**
 * A loyalty offer for a product. offerId is not sent by the server: LoyaltyInteractorImpl sets
 * it before the list is cached, and the cache is looked up by it.
 */
public class Loyalty {
    private int id;
    private String name;
    private double price;
    private CardType[] card_types;
    /**
     * Stays 0 until setOfferId is called, so an offer cached before that call is found under 0.
     */
    private int offerId;

    public int getId() {
        return id;
    }

    public String getName() {
        if (name == null) {
            name = "";
        }
        return name;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Returns the array itself, which may be null. Changing an element through it changes this
     * offer as well.
     */
    public CardType[] getCard_types() {
        return card_types;
    }

    /**
     * Replaces the whole array reference without copying it.
     */
    public void setCard_types(CardType[] card_types) {
        this.card_types = card_types;
    }

    public int getOfferId() {
        return offerId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }
}
