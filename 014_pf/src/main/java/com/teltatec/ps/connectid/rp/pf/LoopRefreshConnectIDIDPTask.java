/*
 * A timer task that rebuilds the adapter's table of identity providers. Each run sends a GET to
 * the participant endpoint and parses the body as a JSON array. It keeps participants that hold an
 * active IDP role claim. For each of their authorisation servers that is not retired and has a
 * discovery document, it maps the server id to that document value. The adapter's map is replaced
 * only after the whole array is processed, so a run that throws leaves the previous map in place.
 */
package com.teltatec.ps.connectid.rp.pf;

import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoopRefreshConnectIDIDPTask extends TimerTask {

    private static final Log LOGGER = LogFactory.getLog(LoopRefreshConnectIDIDPTask.class);

    private final String connectIDParticipantEndpoint;
    private final Boolean isIgnoreSSL;
    private final ConnectIDRelyingPartyAdapter adapter;

    /**
     * A null or empty endpoint is accepted here; each run then only logs and returns, leaving the
     * adapter untouched.
     */
    public LoopRefreshConnectIDIDPTask(final ConnectIDRelyingPartyAdapter adapter,
                                       final String connectIDParticipantEndpoint,
                                       final Boolean isIgnoreSSL) {
        this.connectIDParticipantEndpoint = connectIDParticipantEndpoint;
        this.isIgnoreSSL = isIgnoreSSL;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        LOGGER.debug("Refreshing ConnectID IdP cache");

        // Only these two exception types are caught here. Any other runtime exception escapes
        // run().
        try {
            refreshIDPList();
        } catch (final JSONException | ConnectIDException e) {
            LOGGER.error("Error refreshing IdP list", e);
        }
    }

    /**
     * Transport failures, a null response, a non-200 status and an empty array all surface as
     * ConnectIDException. A body that is not a JSON array fails in the JSONArray constructor with
     * JSONException.
     */
    void refreshIDPList() throws ConnectIDException {
        if ((connectIDParticipantEndpoint == null) || connectIDParticipantEndpoint.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ConnectID Participant Endpoint not configured");
            }
            return;
        }

        final HttpResponseObj response = callConnectIDParticipantEndpoint();

        final JSONArray responseArray = new JSONArray(response.getResponseBody());

        // An empty array aborts the refresh instead of publishing an empty map, so the adapter
        // keeps its previous providers.
        if (responseArray.length() == 0) {
            throw new ConnectIDException("The ConnectID Participant endpoint returned zero elements");
        }

        processConnectIDParticipants(responseArray);
    }

    private HttpResponseObj callConnectIDParticipantEndpoint() throws ConnectIDException {
        final HttpResponseObj response;
        final Map<String, String> headers = new HashMap<>();
        try {
            // Sends an empty header map and an empty body. Every checked exception from the client
            // is wrapped in ConnectIDException with its cause kept.
            response = MASSLClientUtils.executeHTTP(connectIDParticipantEndpoint, "GET", headers,
                            "", null, isIgnoreSSL, 30000);
        } catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException
                        | IOException e) {
            throw new ConnectIDException("Unable to call the ConnectID Participant endpoint", e);
        }

        if (response == null) {
            throw new ConnectIDException("The ConnectID Participant endpoint returned a null value");
        }

        // Only exactly 200 passes; other 2xx codes such as 204 are rejected too.
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new ConnectIDException("The ConnectID Participant endpoint returned an invalid status code: "
                            + response.getStatusCode());
        }

        return response;
    }

    private void processConnectIDParticipants(final JSONArray responseArray) {
        // Built fresh on each run rather than merged, so servers missing from the latest response
        // drop out once the map is published.
        final Map<String, String> authServerDiscoveryMap = new HashMap<>();

        for (int count = 0; count < responseArray.length(); count++) {
            if (!(responseArray.get(count) instanceof JSONObject)) {
                continue;
            }

            final JSONObject currentObjectJSON = (JSONObject) responseArray.get(count);

            if (currentObjectJSON.isNull("OrgDomainRoleClaims")) {
                continue;
            }

            // If the member exists but is not an array, getJSONArray throws JSONException, which
            // ends the whole refresh in run().
            final JSONArray currentObjectRoles = currentObjectJSON.getJSONArray("OrgDomainRoleClaims");

            if (!isValidParticipant(currentObjectRoles)) {
                continue;
            }

            processDiscoveryEndpointsFromConnectIDParticipant(authServerDiscoveryMap, currentObjectJSON);
        }

        adapter.authorisationServerIssuerMap = authServerDiscoveryMap;
    }

    private void processDiscoveryEndpointsFromConnectIDParticipant(final Map<String, String> authServerDiscoveryMap,
                    final JSONObject participantJSON) {
        final String participantId = participantJSON.optString("OrganisationId");

        if (participantJSON.isNull("AuthorisationServers")) {
            LOGGER.error(String.format("Participant %s does not contain AuthorisationServers member", participantId));
            return;
        }

        processDiscoveryEndpointParticipantArray(authServerDiscoveryMap, participantId,
                        participantJSON.getJSONArray("AuthorisationServers"));
    }

    /**
     * Entries are keyed by AuthorisationServerId, so a later server with the same id, from this or
     * another participant, overwrites the earlier discovery value.
     */
    private void processDiscoveryEndpointParticipantArray(final Map<String, String> authServerDiscoveryMap,
                    final String participantId, final JSONArray participantASArray) {
        for (int count = 0; count < participantASArray.length(); count++) {
            if (!(participantASArray.get(count) instanceof JSONObject)) {
                continue;
            }

            final JSONObject authServerJSON = (JSONObject) participantASArray.get(count);

            if (authServerJSON.isNull("AuthorisationServerId")) {
                LOGGER.error(String.format(
                                "Participant %s AuthorisationServers member does not contain AuthorisationServerId",
                                participantId));
                continue;
            }

            // -1 means no usable retirement date and keeps the server; it also stays -1 when
            // parsing throws.
            Long retirementEpochSeconds = -1L;
            try {
                // A string that is not an ISO date raises DateTimeException and is only logged, so
                // the server is kept. A three-element array with a non-numeric element throws
                // JSONException from getInt instead; that is not caught here and aborts the whole
                // refresh.
                retirementEpochSeconds = getEpochSecondsFromArray(authServerJSON.opt("RetirementDate"));
            } catch (final DateTimeException e) {
                LOGGER.warn(String.format("Participant %s has a RetirementDate that is not a date: %s", participantId,
                                authServerJSON.opt("RetirementDate")));
            }

            // A server is dropped only when its retirement instant, midnight Sydney time at the
            // start of that date, is strictly before now.
            if ((retirementEpochSeconds > -1) && (retirementEpochSeconds < Instant.now().getEpochSecond())) {
                // They have retired, so don't add them to the Map
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Participant %s has retired", participantId));
                }
                continue;
            }

            if (authServerJSON.isNull("OpenIDDiscoveryDocument")) {
                LOGGER.error("OpenIDDiscoveryDocument unavailable for AuthorisationServerId="
                                + authServerJSON.getString("AuthorisationServerId"));
                continue;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Adding AuthServerId=%s, OpenIDDiscoveryEndpoint=%s for Participant=%s",
                                authServerJSON.getString("AuthorisationServerId"),
                                authServerJSON.getString("OpenIDDiscoveryDocument"), participantId));
            }

            authServerDiscoveryMap.put(authServerJSON.getString("AuthorisationServerId"),
                            authServerJSON.getString("OpenIDDiscoveryDocument"));
        }
    }

    /**
     * Accepts null or JSON null (returns -1), an ISO yyyy-MM-dd string, or a three-element [year,
     * month, day] array. Any other type logs a warning and returns -1.
     */
    private Long getEpochSecondsFromArray(final Object arrayDateObj) {
        if ((arrayDateObj == null) || (arrayDateObj == JSONObject.NULL)) {
            return -1L;
        } else if (arrayDateObj instanceof String) {
            final LocalDate localDate = LocalDate.parse(String.valueOf(arrayDateObj));
            final Instant instant = localDate.atStartOfDay(ZoneId.of("Australia/Sydney")).toInstant();
            return instant.getEpochSecond();
        } else if (arrayDateObj instanceof JSONArray) {
            final JSONArray arrayDate = (JSONArray) arrayDateObj;

            if ((arrayDate == null) || (arrayDate.length() != 3)) {
                // An array of any other length yields now plus 900 seconds, a future instant, so
                // the caller treats the server as not yet retired.
                return Instant.now().plusSeconds(15 * 60).getEpochSecond();
            }

            final Integer arrayYear = arrayDate.getInt(0);
            final Integer arrayMonth = arrayDate.getInt(1);
            final Integer arrayDay = arrayDate.getInt(2);

            // Zero-pads to ISO form before parsing, so month 7 and day 4 become 07 and 04. An
            // out-of-range month such as 13 then fails in LocalDate.parse with DateTimeException.
            final String dateString = String.format("%s-%s-%s", String.format("%04d", arrayYear),
                            String.format("%02d", arrayMonth), String.format("%02d", arrayDay));

            final LocalDate date = LocalDate.parse(dateString);
            final Instant instant = date.atStartOfDay(ZoneId.of("Australia/Sydney")).toInstant();
            return instant.getEpochSecond();
        } else {
            LOGGER.warn(String.format("Array date format is unexpected. Class=%s, Value=%s",
                            arrayDateObj.getClass().getName(), String.valueOf(arrayDateObj)));
            return -1L;
        }
    }

    /**
     * Returns true at the first role claim whose Role is IDP and whose Status is Active, both
     * compared ignoring case. An empty array, or one with no such claim, yields false and drops
     * the participant.
     */
    private boolean isValidParticipant(final JSONArray currentObjectRoles) {
        for (int count = 0; count < currentObjectRoles.length(); count++) {
            if (!(currentObjectRoles.get(count) instanceof JSONObject)) {
                continue;
            }

            final JSONObject currentRoleJSON = (JSONObject) currentObjectRoles.get(count);

            if (currentRoleJSON.isNull("Role")) {
                continue;
            }

            if (!currentRoleJSON.getString("Role").equalsIgnoreCase("IDP")) {
                continue;
            }

            // Unlike the Role check, this uses has, so a Status present as JSON null passes here
            // and reaches getString.
            if (!currentRoleJSON.has("Status")) {
                continue;
            }

            if (!currentRoleJSON.getString("Status").equalsIgnoreCase("Active")) {
                continue;
            }

            return true;
        }

        return false;
    }
}
