/*
 * Stores a set of display strings: an id, an icon, toolbar title and colour, two more colours,
 * plate and product text, a conditions URL and dialog text. It also holds two lists of
 * LoyaltyTutorial and a text for each. Every String getter replaces a null field with "" and
 * writes that back, so after its first read the field is non-null. The two list getters have no
 * such default.
 */
package ru.sylalio.library.model.native_classes.loyalty;

import java.util.List;

public class LoyaltyLocal {
    private String id;
    private String icon;
    /**
     * The colour fields hold plain strings. Nothing here parses or checks them as colours.
     */
    private String toolbar_color;
    private String toolbar_title;
    private String first_color;
    private String second_color;
    private String plate_background;
    private String plate_text;
    private String product_text;
    private String no_cart_id;

    /**
     * has_cart and no_cart sit side by side, each paired with its own text field below.
     */
    private List<LoyaltyTutorial> has_cart;
    private List<LoyaltyTutorial> no_cart;
    private String has_cart_text;
    private String no_cart_text;
    private String full_conditions_url;
    private String tutorial_circle_color;
    private String dialog_activate_text;

    public String getId() {
        // Writes "" into the field, not just into the return value, so one call to getId changes
        // the object's state.
        if (id == null) {
            id = "";
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        if (icon == null) {
            icon = "";
        }
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Same null-to-"" rule as getId. An unset plate background reads back as "", not null.
     */
    public String getPlate_background() {
        if (plate_background == null) {
            plate_background = "";
        }
        return plate_background;
    }

    public void setPlate_background(String plate_background) {
        this.plate_background = plate_background;
    }

    public String getPlate_text() {
        if (plate_text == null) {
            plate_text = "";
        }
        return plate_text;
    }

    public void setPlate_text(String plate_text) {
        this.plate_text = plate_text;
    }

    public String getProduct_text() {
        if (product_text == null) {
            product_text = "";
        }
        return product_text;
    }

    public void setProduct_text(String product_text) {
        this.product_text = product_text;
    }

    public String getFirst_color() {
        if (first_color == null) {
            first_color = "";
        }
        return first_color;
    }

    public void setFirst_color(String first_color) {
        this.first_color = first_color;
    }

    public String getSecond_color() {
        if (second_color == null) {
            second_color = "";
        }
        return second_color;
    }

    public void setSecond_color(String second_color) {
        this.second_color = second_color;
    }

    /**
     * Returns the stored list as is. It stays null until setHas_cart is called, so callers must
     * check before iterating.
     */
    public List<LoyaltyTutorial> getHas_cart() {
        return has_cart;
    }

    public void setHas_cart(List<LoyaltyTutorial> has_cart) {
        this.has_cart = has_cart;
    }

    /**
     * Like getHas_cart, this may return null. Only the String fields get a default.
     */
    public List<LoyaltyTutorial> getNo_cart() {
        return no_cart;
    }

    public void setNo_cart(List<LoyaltyTutorial> no_cart) {
        this.no_cart = no_cart;
    }

    public String getHas_cart_text() {
        if (has_cart_text == null) {
            has_cart_text = "";
        }
        return has_cart_text;
    }

    public void setHas_cart_text(String has_cart_text) {
        this.has_cart_text = has_cart_text;
    }

    public String getNo_cart_text() {
        if (no_cart_text == null) {
            no_cart_text = "";
        }
        return no_cart_text;
    }

    public void setNo_cart_text(String no_cart_text) {
        this.no_cart_text = no_cart_text;
    }

    public String getToolbar_color() {
        if (toolbar_color == null) {
            toolbar_color = "";
        }
        return toolbar_color;
    }

    public void setToolbar_color(String toolbar_color) {
        this.toolbar_color = toolbar_color;
    }

    /**
     * Gives "" when no URL was set. The value is returned exactly as stored, with no check that it
     * is a URL.
     */
    public String getFull_conditions_url() {
        if (full_conditions_url == null) {
            full_conditions_url = "";
        }
        return full_conditions_url;
    }

    public void setFull_conditions_url(String full_conditions_url) {
        this.full_conditions_url = full_conditions_url;
    }

    public String getToolbar_title() {
        if (toolbar_title == null) {
            toolbar_title = "";
        }
        return toolbar_title;
    }

    public void setToolbar_title(String toolbar_title) {
        this.toolbar_title = toolbar_title;
    }

    /**
     * no_cart_id follows the same null-to-"" rule as id. The two are kept in separate fields and
     * never compared here.
     */
    public String getNo_cart_id() {
        if (no_cart_id == null) {
            no_cart_id = "";
        }
        return no_cart_id;
    }

    public void setNo_cart_id(String no_cart_id) {
        this.no_cart_id = no_cart_id;
    }

    public String getTutorial_circle_color() {
        if (tutorial_circle_color == null) {
            tutorial_circle_color = "";
        }
        return tutorial_circle_color;
    }

    public void setTutorial_circle_color(String tutorial_circle_color) {
        this.tutorial_circle_color = tutorial_circle_color;
    }

    /**
     * The last String getter. Like all the others, it turns null into "" and stores it.
     */
    public String getDialog_activate_text() {
        if (dialog_activate_text == null) {
            dialog_activate_text = "";
        }
        return dialog_activate_text;
    }

    public void setDialog_activate_text(String dialog_activate_text) {
        this.dialog_activate_text = dialog_activate_text;
    }
}
