package app.kiosk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/// Sends a SOAP envelope to the printer's ePOS endpoint, trying http on port
/// 8008, https on the default port, https on port 8043 and plain http on the
/// default port, in that order.
public final class PrinterSoapClient {
  /// Lazily creates the client that accepts self-signed certificates.
  public final u2.f_2 clientProvider;

  public final OkHttpClient httpClient =
      new OkHttpClient.Builder()
          .connectTimeout(8, TimeUnit.SECONDS)
          .readTimeout(20, TimeUnit.SECONDS)
          .writeTimeout(20, TimeUnit.SECONDS)
          .build();

  public final Object sendSoap(String printerAddress, String soapXml) {
    // Strip any scheme, path and port from the printer address.
    String trimmed = m3.k_2.X2(printerAddress).toString();
    String withoutScheme =
        Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
            .matcher(trimmed)
            .replaceAll("");
    String withoutPath = Pattern.compile("/.*$").matcher(withoutScheme).replaceAll("");
    String withoutPort = Pattern.compile(":\\d+$").matcher(withoutPath).replaceAll("");
    String host = m3.k_2.X2(withoutPort).toString();

    if (host.length() == 0) {
      return g2.j_2.M(new IllegalArgumentException("Keine Drucker-IP"));
    }

    List endpoints = v2.k_2.v2(new u2.c_2[]{
        new u2.c_2("http://" + host + ":8008" + PRINT_PATH, httpClient),
        new u2.c_2("https://" + host + PRINT_PATH,
            (OkHttpClient) clientProvider.a()),
        new u2.c_2("https://" + host + ":8043" + PRINT_PATH,
            (OkHttpClient) clientProvider.a()),
        new u2.c_2("http://" + host + PRINT_PATH, httpClient)
    });
    List errors = new ArrayList();

    for (u2.c_2 endpoint : (List<u2.c_2>) endpoints) {
      String url = (String) endpoint.b;
      OkHttpClient client = (OkHttpClient) endpoint.c;
      try {
        Response response =
            client
                .newCall(
                    new Request.Builder()
                        .url(url)
                        .post(RequestBody.Companion.create(soapXml, xmlMediaType))
                        .header("Content-Type", "text/xml; charset=utf-8")
                        .header("SOAPAction", "\"\"")
                        .header("If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT")
                        .build())
                .execute();
        boolean printed = false;
        try {
          ResponseBody responseBodyObj = response.body();
          String body = null;
          if (responseBodyObj != null) {
            body = responseBodyObj.string();
          }
          if (body == null) {
            body = "";
          }
          if (response.isSuccessful()) {
            if (m3.k_2.x2(body, "success=\"true\"", true)
                || m3.k_2.x2(body, "success='true'", true)) {
              printed = true;
            } else if (m3.k_2.x2(soapXml, "<text lang=\"en\"", false)
                && !m3.k_2.x2(body, "success=\"false\"", true)) {
              // A text job without an explicit failure counts as printed.
              printed = true;
            } else if (m3.k_2.x2(body, "EX_ENPC_TIMEOUT", true)) {
              errors.add("Drucker-Timeout @ " + stripCgiPath(url));
            } else if (m3.k_2.x2(body, "success=\"false\"", true)) {
              Matcher matcher = Pattern.compile("code=\"([^\"]+)\"").matcher(body);
              m3.e_2 codeMatch = matcher.find(0) ? new m3.e_2(matcher, body) : null;
              String code = "error";
              if (codeMatch != null) {
                if (codeMatch.b == null) {
                  codeMatch.b = new m3.d_2(codeMatch);
                }
                m3.d_2 groups = codeMatch.b;
                String value = (String) (1 <= g2.j_2.P0(groups) ? groups.get(1) : null);
                if (value == null) {
                  value = "error";
                }
                code = value;
              }
              errors.add(code + " @ " + stripCgiPath(url));
            } else {
              errors.add("Antwort unklar @ " + stripCgiPath(url));
            }
          } else {
            errors.add(response.code() + " @ " + stripCgiPath(url));
          }
        } catch (Throwable bodyFailure) {
          g2.j_2.y(response, bodyFailure);
          throw bodyFailure;
        }
        g2.j_2.y(response, null);
        if (printed) {
          return u2.h_2.a;
        }
      } catch (Exception ex) {
        String message = ex.getMessage();
        if (message == null) {
          message = ex.getClass().getSimpleName();
        }
        if (m3.k_2.x2(message, "ECONNREFUSED", true)) {
          errors.add("port zu @ ".concat(stripCgiPath(url)));
        } else if (m3.k_2.x2(message, "Failed to connect", true)) {
          errors.add("keine Verbindung @ ".concat(stripCgiPath(url)));
        } else {
          errors.add(m3.l_2.Y2(80, message) + " @ " + stripCgiPath(url));
        }
      }
    }

    return g2.j_2.M(
        new IllegalStateException(
            "Drucker "
                + host
                + " nicht erreichbar. "
                + m3.l_2.Y2(
                    320,
                    v2.o_2.G2(
                        v2.o_2.J2(new LinkedHashSet(errors)),
                        " | ",
                        null,
                        null,
                        null,
                        62))));
  }

  /// Drops the CGI path from an endpoint URL for error messages.
  public static String stripCgiPath(String url) {
    Pattern pattern = Pattern.compile("/cgi-bin/.*");
    return pattern.matcher(url).replaceAll("");
  }

  public PrinterSoapClient() {
    clientProvider = new u2.f_2(InsecureHttpClientProvider.instance);
  }

  static final String PRINT_PATH =
      "/cgi-bin/epos/service.cgi?devid=local_printer&timeout=10000";

  public final MediaType xmlMediaType =
      MediaType.Companion.get("text/xml; charset=utf-8");
}
