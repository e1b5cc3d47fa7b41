package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Stand-in for a Firebase dynamic link and its builders. The long link is
 * https://DOMAIN/?link=DEEP_LINK&apn=..&ibi=..&st=..&sd=..&si=..; the short link is
 * https://DOMAIN/ plus a digest of the long link.
 */
public class DynamicLink {

    static final String PARAM_LINK = "link";

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {

        private final FirebaseDynamicLinks dynamicLinks;
        private Uri link;
        private String domain;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;
        private SocialMetaTagParameters socialMetaTagParameters;
        private Uri longLink;

        Builder(FirebaseDynamicLinks dynamicLinks) {
            this.dynamicLinks = dynamicLinks;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domain == null || link == null) {
                throw new IllegalArgumentException("Dynamic link domain and link must be set");
            }
            Uri.Builder builder = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .appendQueryParameter(PARAM_LINK, link.toString());
            if (androidParameters != null && androidParameters.packageName != null) {
                builder.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (iosParameters != null) {
                builder.appendQueryParameter("ibi", iosParameters.bundleId);
            }
            if (socialMetaTagParameters != null) {
                appendIfSet(builder, "st", socialMetaTagParameters.title);
                appendIfSet(builder, "sd", socialMetaTagParameters.description);
                appendIfSet(builder, "si", socialMetaTagParameters.imageUrl);
            }
            return new DynamicLink(builder.build());
        }

        private static void appendIfSet(Uri.Builder builder, String name, Object value) {
            if (value != null) {
                builder.appendQueryParameter(name, value.toString());
            }
        }

        /**
         * Shortens the long link (or the one built from the parts set) at once, with no service.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // The task completes at once from local data, while the Firebase SDK's task completes
            // only after a network call to the link service and can fail.
            Uri full = longLink != null ? longLink : buildDynamicLink().getUri();
            String suffix;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(full.toString().getBytes(StandardCharsets.UTF_8));
                // Nine digest bytes give a 12-character suffix that is always the same for the
                // same long link, while the link service chooses its own suffix.
                suffix = Base64.encodeToString(Arrays.copyOf(digest, 9),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (NoSuchAlgorithmException e) {
                return Tasks.forException(e);
            }
            Uri shortLink = new Uri.Builder().scheme("https").authority(full.getAuthority())
                    .path("/" + suffix).build();
            dynamicLinks.putShortLink(shortLink, full);
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static class AndroidParameters {

        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {

            /**
             * The link opens this app: its package name.
             */
            public Builder() {
            }

            public AndroidParameters build() {
                Context context = FirebaseApp.getApplicationContext();
                // Without an initialized FirebaseApp, this gives a null package name and the link
                // gets no apn parameter, while the Firebase SDK's builder takes the package name
                // from the default FirebaseApp.
                return new AndroidParameters(context == null ? null : context.getPackageName());
            }
        }
    }

    public static class IosParameters {

        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {

            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }

    public static class SocialMetaTagParameters {

        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {

            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
