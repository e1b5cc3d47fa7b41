/*
 * Shares a product or cart by saving a Link record under a new push key in the "share_list"
 * Realtime Database node, then turns that key into a short Firebase Dynamic Link; getLinkByToken
 * reads such a record back by its key. The singleton keeps linkType, product, cartItems and
 * listener in fields. Each public call sets them first, then writeToDB and
 * createDynamicLinkWithToken read them, so a newer call replaces the listener and state of one
 * still in progress. Timestamps are stored in seconds and turned into milliseconds on read.
 */
package ru.sylalio.library.provider.firebase;

import android.net.Uri;
import android.util.Base64;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.sylalio.library.model.native_classes.Link;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public class FirebaseClientImpl extends FirebaseClient {

    private DatabaseReference ref;              // Firebase DB
    private ValueEventListener valueEventListener;

    private final static String DB_NAME = "share_list";
    public final static String LINK_TYPE_CART = "cart";
    public final static String LINK_TYPE_OFFER = "offer";

    private String linkType;
    private RealmResults<CartItemRealm> cartItems;
    private ProductRealm product;
    private OnLinkListener listener;

    private static FirebaseClientImpl instance;

    private FirebaseClientImpl() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Firebase requires persistence to be set before any other use of the database instance,
        // so this constructor must run before other code touches FirebaseDatabase.
        database.setPersistenceEnabled(true); // offline capability
        ref = database.getReference(DB_NAME);
    }

    public static FirebaseClientImpl getInstance() {
        if (instance == null) {
            instance = new FirebaseClientImpl();
        }
        return instance;
    }

    @Override
    public void createDynamicLink(ProductRealm product, int regionId, OnLinkListener listener) {
        this.listener = listener;
        this.product = product;
        this.linkType = LINK_TYPE_OFFER;

        Map <String, Integer> items = new HashMap<>();
        // For example, a product with id 42 gives the map {"42": 1}.
        items.put(String.valueOf(product.getId()), 1);
        writeToDB(items, regionId);
    }

    @Override
    public void createDynamicLink(RealmResults<CartItemRealm> cartItems, int regionId, OnLinkListener listener) {
        this.listener = listener;
        this.cartItems = cartItems;
        this.linkType = LINK_TYPE_CART;

        // Only null is rejected; an empty but non-null result still writes a link with no items.
        if (cartItems == null) {
            sendOnFailure("Корзина пуста");
        } else {
            Map <String, Integer> items = new HashMap<>();
            for (CartItemRealm item : cartItems) {
                // Map keys are product ids, so a product that appears twice keeps only its last
                // amount.
                items.put(String.valueOf(item.getProduct().getId()), item.getAmount());
            }
            writeToDB(items, regionId);
        }
    }

    @Override
    public void getLinkByToken(String token, OnLinkListener listener) {
        this.listener = listener;
        Query query = ref.child(token);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Link link = dataSnapshot.getValue(Link.class);
                // A missing record comes back as null and is reported as a failure;
                // valueEventListener is cleared only on success.
                if (link == null) {
                    sendOnFailure("Объект не найден. Возможно, эта ссылка устарела.");
                } else {
                    // For example, 1500 stored seconds become 1500000 milliseconds.
                    link.setTimestamp(link.getTimestamp() * 1000);
                    sendOnLink(link);
                    valueEventListener = null;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                sendOnFailure(String.valueOf(databaseError));
            }
        };
        // Fires once with the current value, then stops listening.
        query.addListenerForSingleValueEvent(valueEventListener);
    }

    private void writeToDB(Map<String, Integer> items, int regionId) {
        // Integer division keeps whole seconds, so 1234567 ms becomes 1234.
        Long currentTimestamp = new Date().getTime() / 1000;

        Link link = new Link();
        link.setType(linkType)
                .setItems(items)
                .setRegionId(regionId)
                .setTimestamp(currentTimestamp);
        // push() yields its key locally, so the link is built without waiting for setValue to
        // finish.
        DatabaseReference newItem = ref.push();
        newItem.setValue(link);
        createDynamicLinkWithToken(newItem.getKey());
    }

    private void createDynamicLinkWithToken(String token) {
        // These defaults remain for an offer whose product is no longer valid, because neither
        // branch below runs in that case.
        String link = "http://pharmacy.example/";
        String description = "С Вами поделились корзиной!";
        String imageURL = "http://www.pharmacy.example/images/deep_link/512x512.png";

        if (linkType.equals(LINK_TYPE_OFFER) && product.isValid()) {
            // EAN 4600 and token K add the path goods/id4600/?token=K.
            link += "goods/" + "id" + product.getEan() + "/?token=" + token;
            description = product.getName();
            imageURL = product.getImageUrl();
        } else if (linkType.equals(LINK_TYPE_CART)) {
            link += "buy?cart=";
            // The cart JSON maps each EAN to its amount, for example {"111":2,"222":1}; invalid
            // cartItems give {}.
            String JSON = "{";
            if (cartItems.isValid()) {
                for (CartItemRealm item : cartItems) {
                    JSON += String.valueOf("\"" + item.getProduct().getEan()) + "\":" +
                            String.valueOf(item.getAmount()) + ",";
                }
            }
            // Drop the trailing comma, if any
            if (JSON.endsWith(",")) {
                JSON = JSON.substring(0, JSON.length() - 1);
            }
            JSON = JSON + "}";
            try {
                // UTF-8 is a charset every Java platform must support, so the empty catch is not
                // reached; NO_WRAP keeps the Base64 text on one line.
                link += Base64.encodeToString(JSON.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
            }
            link += "&token=" + token;
        }

        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(link))
                .setDynamicLinkDomain("your-app.app.goo.gl")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.pharmacy").build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("Открыть в МЕДИКА")
                                .setDescription(description)
                                .setImageUrl(Uri.parse(imageURL))
                                .build())
                .buildDynamicLink();

        Uri dynamicLinkUri = dynamicLink.getUri();

        // Shortening runs asynchronously; the listener later gets onURL with the short link, or
        // onFailure.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLinkUri)
                .buildShortDynamicLink()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        sendOnURL(task.getResult().getShortLink().toString());
                    } else {
                        sendOnFailure("Ошибка при создании ссылки");
                    }
                });
    }

    /**
     * With no listener set, results are dropped.
     */
    private void sendOnLink(Link link) {
        if (listener != null) {
            listener.onLink(link);
        }
    }

    private void sendOnURL(String url) {
        if (listener != null) {
            listener.onURL(url);
        }
    }

    private void sendOnFailure(String error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    /**
     * onLink answers getLinkByToken, onURL answers createDynamicLink, and onFailure serves both.
     */
    public interface OnLinkListener {
        void onLink(Link link);
        void onURL(String URL);
        void onFailure(String error);
    }
}
