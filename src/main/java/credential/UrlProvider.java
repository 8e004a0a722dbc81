/*
 * Declares the three service addresses a caller can fetch: root, CDN and HA.
 */
package credential;

public interface UrlProvider {
     String rootUrl();

    String cdnUrl();

    String haUrl();
}
