/*
 * Asks a server for a new operation amount: it POSTs the card hash as a small JSON object to the
 * configured URL through the shared network service and reads a number back from the response
 * body. Network errors, an unmatched response and an unparsable number all reach the caller as
 * exceptions.
 */
package com.wellelia.paymentlibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Класс для пересчета суммы для операции на основе данных, полученных с сервера */
class PLAmountRecalculationFromURLProvider implements PLAmountRecalculationProvider {
    private PLNetworkService networkService;
    private String url;

    PLAmountRecalculationFromURLProvider(PLNetworkService initialNetworkService,
                                         String urlString) {
        networkService = initialNetworkService;
        url = urlString;
    }

    @Override
    public double getAmountForOperationWithCardHash(String hash) throws Exception {
        final String requestString = "{ \"identifier\":\"" + hash + "\" }";
        byte[] requestData = requestString.getBytes();

        byte[] data = networkService.sendHTTPPOSTRequest(url, requestData, "application/json",
                null, null);
        String responseString = new String(data);

        // The response must be one object with amount as its only key; for the body {
        // "amount":150.5 } the greedy group captures "150.5 ", and Double.valueOf trims the space
        // and returns 150.5.
        Pattern pattern = Pattern.compile("\\{\\s*\"amount\":(.+)\\s*\\}",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(responseString);

        if (!matcher.find()) {
            throw new Exception("Error occurred while parse recalculation response");
        }

        // Any text after the amount inside the braces stays in the group, so Double.valueOf throws
        // NumberFormatException.
        return Double.valueOf(matcher.group(1));
    }
}
