/*
 * Posts a SOAP XML document to a printer address and returns either Unit, on the first endpoint
 * that confirms the print, or a failure from ResultKt.createFailure that sums up every endpoint's
 * error. The address is cut down to a bare host, four endpoint URLs are built, each paired with
 * the plain client or the lazily built trust-all client, and they are tried in turn. A 2xx status
 * alone is not success: the response body is searched for success or error markers, and every
 * outcome short of printing adds one entry to the error list.
 */
package app.kiosk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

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
  public final Lazy<OkHttpClient> clientProvider;

  /**
   * Plain client for the two http endpoints, with default certificate handling and the same
   * timeouts as the trust-all client.
   */
  public final OkHttpClient httpClient =
      new OkHttpClient.Builder()
          .connectTimeout(8, TimeUnit.SECONDS)
          .readTimeout(20, TimeUnit.SECONDS)
          .writeTimeout(20, TimeUnit.SECONDS)
          .build();

  /**
   * Each request blocks through execute, so the worst case is several connect or read timeouts in
   * a row.
   */
  public final Object sendSoap(String printerAddress, String soapXml) {
    // Strip any scheme, path and port from the printer address.
    String trimmed = StringsKt.trim(printerAddress).toString();
    String withoutScheme =
        Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
            .matcher(trimmed)
            .replaceAll("");
    // Drops everything from the first slash on, including any query.
    String withoutPath = Pattern.compile("/.*$").matcher(withoutScheme).replaceAll("");
    // Only a trailing colon followed by digits is removed.
    String withoutPort = Pattern.compile(":\\d+$").matcher(withoutPath).replaceAll("");
    String host = StringsKt.trim(withoutPort).toString();

    // A blank address, or one that was only a scheme, fails without any network call.
    if (host.length() == 0) {
      return ResultKt.createFailure(new IllegalArgumentException("Keine Drucker-IP"));
    }

    // Both https entries call getValue, which builds the trust-all client on first use and returns
    // the same one afterwards.
    List<Pair<String, OkHttpClient>> endpoints = CollectionsKt.listOf(
        new Pair<>("http://" + host + ":8008" + PRINT_PATH, httpClient),
        new Pair<>("https://" + host + PRINT_PATH,
            clientProvider.getValue()),
        new Pair<>("https://" + host + ":8043" + PRINT_PATH,
            clientProvider.getValue()),
        new Pair<>("http://" + host + PRINT_PATH, httpClient));
    List<String> errors = new ArrayList<>();

    // Endpoints are tried in list order; the loop only ends early on a confirmed print.
    for (Pair<String, OkHttpClient> endpoint : endpoints) {
      String url = endpoint.getFirst();
      OkHttpClient client = endpoint.getSecond();
      try {
        // SOAPAction is an empty quoted string, and If-Modified-Since is set to the epoch.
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
          // A missing body is read as empty text, so the checks below still run.
          ResponseBody responseBody = response.body();
          String body = null;
          if (responseBody != null) {
            body = responseBody.string();
          }
          if (body == null) {
            body = "";
          }
          if (response.isSuccessful()) {
            // Success markers are matched case-insensitively in either quote style.
            if (StringsKt.contains(body, "success=\"true\"", true)
                || StringsKt.contains(body, "success='true'", true)) {
              printed = true;
            } else if (StringsKt.contains(soapXml, "<text lang=\"en\"", false)
                && !StringsKt.contains(body, "success=\"false\"", true)) {
              // A text job without an explicit failure counts as printed.
              printed = true;
            } else if (StringsKt.contains(body, "EX_ENPC_TIMEOUT", true)) {
              // The timeout code is checked before the generic success="false" branch, so it gets
              // its own message when both appear.
              errors.add("Drucker-Timeout @ " + stripCgiPath(url));
            } else if (StringsKt.contains(body, "success=\"false\"", true)) {
              MatchResult codeMatch = new Regex("code=\"([^\"]+)\"").find(body, 0);
              String code = "error";
              if (codeMatch != null) {
                List<String> groups = codeMatch.getGroupValues();
                // The regex has one group, so a match yields two values and index 1 is taken; the
                // fallback guards the lookup.
                String value = 1 <= CollectionsKt.getLastIndex(groups) ? groups.get(1) : null;
                if (value == null) {
                  value = "error";
                }
                code = value;
              }
              errors.add(code + " @ " + stripCgiPath(url));
            } else {
              // A 2xx reply with none of the markers is recorded as unclear.
              errors.add("Antwort unklar @ " + stripCgiPath(url));
            }
          } else {
            errors.add(response.code() + " @ " + stripCgiPath(url));
          }
        } catch (Throwable bodyFailure) {
          // The response is closed with the read failure attached, then the failure is rethrown;
          // an Exception lands in the catch below.
          CloseableKt.closeFinally(response, bodyFailure);
          throw bodyFailure;
        }
        // The response is closed before the decision, on every path that gets here.
        CloseableKt.closeFinally(response, null);
        if (printed) {
          return Unit.INSTANCE;
        }
      } catch (Exception ex) {
        String message = ex.getMessage();
        if (message == null) {
          // The class name stands in for a null message.
          message = ex.getClass().getSimpleName();
        }
        // Refused and failed connections get short labels; any other message is cut to 80
        // characters.
        if (StringsKt.contains(message, "ECONNREFUSED", true)) {
          errors.add("port zu @ ".concat(stripCgiPath(url)));
        } else if (StringsKt.contains(message, "Failed to connect", true)) {
          errors.add("keine Verbindung @ ".concat(stripCgiPath(url)));
        } else {
          errors.add(StringsKt.take(message, 80) + " @ " + stripCgiPath(url));
        }
      }
    }

    return ResultKt.createFailure(
        new IllegalStateException(
            "Drucker "
                + host
                + " nicht erreichbar. "
                + StringsKt.take(
                    CollectionsKt.joinToString(
                        CollectionsKt.toList(new LinkedHashSet<>(errors)),
                        " | ",
                        "",
                        "",
                        -1,
                        "...",
                        null),
                    320)));
  }

  /// Drops the CGI path from an endpoint URL for error messages.
  public static String stripCgiPath(String url) {
    Pattern pattern = Pattern.compile("/cgi-bin/.*");
    return pattern.matcher(url).replaceAll("");
  }

  public PrinterSoapClient() {
    // Wraps the shared provider in a lazy, so the trust-all client is only built once an https
    // endpoint is reached.
    clientProvider = LazyKt.lazy(InsecureHttpClientProvider.instance);
  }

  /**
   * Same path and query for all four endpoints, passing a device id and a timeout value of 10000.
   */
  static final String PRINT_PATH =
      "/cgi-bin/epos/service.cgi?devid=local_printer&timeout=10000";

  /**
   * Media type of the request body; the explicit Content-Type header carries the same value.
   */
  public final MediaType xmlMediaType =
      MediaType.Companion.get("text/xml; charset=utf-8");
}
