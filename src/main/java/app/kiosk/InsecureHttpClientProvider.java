/*
 * Supplies, as a no-argument function meant for lazy initialisation, an OkHttpClient whose TLS
 * layer uses TrustAllCertificatesManager and AllowAllHostnameVerifier.
 */
package app.kiosk;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

/// Builds an OkHttpClient that accepts any certificate and host name, for
/// printers that serve self-signed certificates.
public final class InsecureHttpClientProvider extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
  @Override
  public final OkHttpClient invoke() {
    try {
      X509TrustManager manager = new TrustAllCertificatesManager();
      SSLContext context = SSLContext.getInstance("TLS");
      // The same manager object goes into the SSLContext and into sslSocketFactory, since OkHttp
      // takes the trust manager together with the socket factory.
      context.init(null, new TrustManager[] { manager }, new SecureRandom());
      // Timeouts match the plain client in PrinterSoapClient: 8 s to connect, 20 s for reads and
      // writes.
      return new OkHttpClient.Builder()
          .sslSocketFactory(context.getSocketFactory(), manager)
          .hostnameVerifier(new AllowAllHostnameVerifier())
          .connectTimeout(8, TimeUnit.SECONDS)
          .readTimeout(20, TimeUnit.SECONDS)
          .writeTimeout(20, TimeUnit.SECONDS)
          .build();
    } catch (Throwable thrown) {
      // Failures such as a missing TLS algorithm from getInstance propagate unwrapped.
      throw rethrow(thrown);
    }
  }

  /**
   * Arity is the function's parameter count; the shared instance passes 0.
   */
  public InsecureHttpClientProvider(int arity) {
    super(arity);
  }

  // Rethrows checked exceptions unchanged.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable be thrown as it is, without declaring it.
    throw (T) thrown;
  }

  /**
   * One shared instance; each invoke builds a new client, so PrinterSoapClient keeps the result in
   * a lazy.
   */
  public static final InsecureHttpClientProvider instance =
      new InsecureHttpClientProvider(0);
}
