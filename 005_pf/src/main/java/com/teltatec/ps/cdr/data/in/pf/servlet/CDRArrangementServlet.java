/*
 * Handles a POST that revokes a CDR arrangement. It reads the arrangement id, either directly or
 * from the payload of cdr_arrangement_jwt, then looks up the matching token record and the data
 * holder record in SCIM. It checks the caller's bearer token against that data holder's JWKS,
 * brand id and expected audience, and revokes the token record to return 204 only when every check
 * passes. Each failure ends the request early through setUnauthorized (401) or setBadRequest
 * (422), and both write a JSON error body. The SCIM endpoints, scope, audience and flags are set
 * once in init; requests only read them.
 */
package com.teltatec.ps.cdr.data.in.pf.servlet;

import com.teltatec.ps.cdr.data.in.pf.utils.DCRConfigException;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRLogException;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRRequestCreator;
import com.teltatec.ps.cdr.data.in.pf.utils.HttpRequestHelper;
import com.teltatec.ps.cdr.data.in.pf.utils.LogMessageEncoder;
import com.teltatec.ps.cdr.data.in.pf.utils.SCIMHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Base64;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet implementation class CDRArrangementServlet
 */
public class CDRArrangementServlet extends HttpServlet
{

	private static final Log LOGGER = LogFactory.getLog(CDRArrangementServlet.class);

	/**
	 * Used only to reject a header that is exactly "Bearer " with no token after it; the
	 * comparison ignores case.
	 */
	private static final String BEARER_HEADER_NAME = "Bearer ";
	/**
	 * A compact JWS has three dot-separated parts: header, payload and signature.
	 */
	private final static int EXPECTED_CDR_ARRANGEMENT_JWT_SIZE = 3;


	/**
	 * Set once in init from servlet init parameters and only read afterwards, so concurrent
	 * requests share these values without writing them.
	 */
	private String scimBaseUrl;
	private String scimDataHolderEndpoint;
	private String scimTokenEndpoint;
	private String scimATM;
	private String scimScope;
	private String hostHeader;
	private String expectedAudience;
	private boolean isIgnoreSSL;
	private boolean isRequireJWT;

	private static final long serialVersionUID = 1L;

	/**
	 * Method for servlet init. Loads the servlet configuration.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// Lets GenericServlet keep the config so getServletConfig and getInitParameter keep
		// working for this servlet.
		super.init(config);

		// A missing or blank init parameter falls back to the given default through
		// getConfiguration.
		this.scimATM = getConfiguration(config, "SCIMClientATM", "");
		this.scimScope = getConfiguration(config, "SCIMClientScope", "adr-clients-write");
		this.scimDataHolderEndpoint = getConfiguration(config, "SCIMDataHolderEndpoint", "adr-dataholder");
		this.scimTokenEndpoint = getConfiguration(config, "SCIMTokenEndpoint", "adr-token");
		this.scimBaseUrl = getConfiguration(config, "SCIMBaseUrlEndpoint", "https://localhost:3443/scim/v2/");
		this.hostHeader = getConfiguration(config, "SCIMHostHeader", "X-Forwarded-Host");
		// The default here is null, which makes doPost build the audience from the request's
		// original host header instead.
		this.expectedAudience = getConfiguration(config, "ExpectedAudience", null);
		String ignoreSSL = getConfiguration(config, "SCIMIgnoreSSL", "false");
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
		// such as "yes", turns the flag off.
		this.isIgnoreSSL = Boolean.parseBoolean(ignoreSSL);
		String requireJWT = getConfiguration(config, "RequireArrangementJWT", "false");
		this.isRequireJWT = Boolean.parseBoolean(requireJWT);		

	}

	/**
	 * @see Servlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Set before any branch so that both the JSON error bodies and the empty success response
		// carry this type.
		response.setContentType("application/json");

		String authHeader = request.getHeader("Authorization");
		// Rejects a missing header, one that does not start with "bearer " in any case, and one
		// that is exactly "Bearer " with nothing after it.
		if (StringUtils.isEmpty(authHeader) || !authHeader.toLowerCase(Locale.getDefault()).startsWith("bearer ")
				|| BEARER_HEADER_NAME.equalsIgnoreCase(authHeader))
		{
			LOGGER.error("Bearer token not provided");
			setUnauthorized(response);
			return;
		}

		String cdrArrangementId = null;

		// body contains the arrangement id or the arrangement id jwt
		String cdrArrangementJwt = request.getParameter("cdr_arrangement_jwt");
		String cdrArrangementIdParameter = request.getParameter("cdr_arrangement_id");

		// Because && binds tighter than ||, this branch runs for a non-blank JWT or whenever
		// RequireArrangementJWT is true. In the second case a missing JWT splits to zero parts,
		// the size check fails, the id stays null and the empty-id check below returns 422.
		if (cdrArrangementJwt != null && !cdrArrangementJwt.isBlank() || this.isRequireJWT)
		{
			String[] cdrArrangementSplit = cdrArrangementJwt == null ? new String[0] : cdrArrangementJwt.split("\\.");

			if (cdrArrangementSplit.length == EXPECTED_CDR_ARRANGEMENT_JWT_SIZE)
			{
				// Extract the arrangement id and check it matches the parameter
				try
				{
					// Only the payload, the second part, is base64url-decoded to read the id. Its
					// signature is verified later, once the data holder's JWKS endpoint is known.
					String cdrArrangementJwtPayload = new String(Base64.getUrlDecoder().decode(cdrArrangementSplit[1]));

					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("cdr_arrangement_jwt: " + cdrArrangementJwtPayload);
					}

					JSONObject cdrArrangementUnverified = new JSONObject(cdrArrangementJwtPayload);
					cdrArrangementId = cdrArrangementUnverified.getString("cdr_arrangement_id");

					// A cdr_arrangement_id parameter is optional alongside the JWT, but if it is
					// given it must equal the id inside the JWT.
					if (cdrArrangementIdParameter != null && !cdrArrangementIdParameter.equals(cdrArrangementId))
					{
						String msg = "The cdr_arrangement_id parameter provided along with cdr_arrangement_jwt does not match";
						LOGGER.error(msg);
						setBadRequest(response);
						return;
					}
				}
				catch (JSONException | IllegalArgumentException e)
				{
					// A bad base64 payload, bad JSON, or a payload without cdr_arrangement_id is
					// only logged. The id stays null, and the empty-id check below turns that into
					// a 422.
					LOGGER.error("Error parsing cdrArranagementJwt", e);
				}
			}
			else
			{
				LOGGER.error("Expecting " + EXPECTED_CDR_ARRANGEMENT_JWT_SIZE + " cdr arrangement JWT components, got " + cdrArrangementSplit.length);
			}

		}
		else
		{
			cdrArrangementId = cdrArrangementIdParameter;
		}

		if (StringUtils.isEmpty(cdrArrangementId))
		{
			String msg = "Missing cdr_arrangement_id";
			LOGGER.error(msg);
			setBadRequest(response);
			return;
		}

		String accessToken;
		try
		{
			// One SCIM access token serves both lookups and the final revoke call.
			accessToken = SCIMHelper.getAccessToken("datain_cdrarrangementservlet", this.scimATM, this.scimScope);
		}
		catch (DCRLogException e)
		{
			LOGGER.error(e.getMessage());
			String msg = "Bad cdr_arrangement_id. Could not determine data holder issuer.";
			LOGGER.error(msg);
			setBadRequest(response);
			return;
		}
		// Null when the SCIM search fails or finds nothing, which ends the request with 422.
		JSONObject tokenObject = getTokenObjectFromArrangementId(cdrArrangementId, accessToken);

		if (tokenObject == null)
		{
			String msg = "Bad cdr_arrangement_id";
			LOGGER.error(msg);
			setBadRequest(response);
			return;
		}

		if (LOGGER.isDebugEnabled())
		{
			try
			{
				LOGGER.debug("tokenObject=" + tokenObject.toString(4));
			}
			catch (JSONException e)
			{
				LOGGER.debug("Unable to log tokenObject as a string.");
			}
		}

		// A missing claim comes back as null and is passed to the data holder search unchanged.
		String dataHolderIssuer = getString(tokenObject, "data_holder_issuer");
		String softwareId = getString(tokenObject, "software_id");
		JSONObject dataHolderObject;
		try
		{
			// get dataholder record based on data_holder_issuer
			dataHolderObject = SCIMHelper.searchObjectId(this.scimBaseUrl + this.scimDataHolderEndpoint, accessToken, softwareId, "data_holder_issuer", dataHolderIssuer, isIgnoreSSL);
		}
		catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | HttpException
				| KeyManagementException | JSONException e)
		{
			String msg = "Bad cdr_arrangement_id. Could not determine data holder issuer.";
			LOGGER.error(msg);
			setBadRequest(response);
			return;
		}

		// check the brand id
		String dhBrandId = getString(dataHolderObject, "dh_brand_id");
		
		// Blank values count as missing. The brand id becomes the required issuer of the bearer
		// token below.
		if (dhBrandId == null || dhBrandId.trim().equals(""))
		{
			String msg = "Bad cdr_arrangement_id. Could not determine brand_id.";
			LOGGER.error(msg);
			setBadRequest(response);
			return;
		}

		// resolve the data holder's jwks endpoint
		String dataHolderJwks = getString(dataHolderObject, "jwks_endpoint");
		if (StringUtils.isEmpty(dataHolderJwks))
		{
			String msg = "Bad cdr_arrangement_id. Could not determine jwks endpoint.";
			LOGGER.error(msg);
			setBadRequest(response);
			return;
		}

		// The arrangement JWT is checked only for signature, allowed algorithm and expiry, because
		// a null issuer and audience skip those two claim checks.
		if (cdrArrangementJwt != null && !cdrArrangementJwt.isBlank())
		{
			try
			{
				DCRRequestCreator.verifySoftwareStatement(cdrArrangementJwt, dataHolderJwks, null, null, isIgnoreSSL);
			}
			catch (DCRConfigException e1)
			{
				LOGGER.error("Invalid cdr_arrangement_jwt", e1);
				setUnauthorized(response);
				return;
			}
		}

		String expectedAudience = StringUtils.isEmpty(this.expectedAudience) 
			? "https://" + HttpRequestHelper.getOriginalHostHeader(request, this.hostHeader) 
			: this.expectedAudience;

		// each expected audience must point at the /arrangements/revoke endpoint
		String[] audArray = expectedAudience.split(",");
		// Example: entries "X" and "Y/arrangements/revoke" become "X/arrangements/revoke" and
		// "Y/arrangements/revoke". They are joined with commas again for verifySoftwareStatement
		// to split, and entries are not trimmed.
		String[] audFullPathArray = new String[audArray.length];
		for(int i = 0; i < audArray.length; i++) { 
			final String aud = audArray[i];
			if (aud.endsWith("/arrangements/revoke")) {
				audFullPathArray[i] = aud;
			} else {
				// don't forget to add /arrangements/revoke to the end
				audFullPathArray[i] = aud + "/arrangements/revoke";
			}			
		}
		expectedAudience = String.join(",", audFullPathArray);

		// Takes everything after the first space, which the header check guarantees exists, so
		// "Bearer abc" gives "abc".
		String bearerToken = authHeader.substring(authHeader.indexOf(' ') + 1);

		try
		{
			// The bearer token must be signed by a key from the data holder's JWKS, name the brand
			// id as issuer and carry one of the expected audiences.
			DCRRequestCreator.verifySoftwareStatement(bearerToken, dataHolderJwks, dhBrandId, expectedAudience, isIgnoreSSL);
		}
		catch (DCRConfigException e1)
		{
			LOGGER.error("Invalid bearer token", e1);
			setUnauthorized(response);
			return;
		}

		// revoke the token record found for the arrangement
		String tokenId = getString(tokenObject, "id");
		// The revoke call uses the token record's own id, not the arrangement id, and a false
		// result becomes a 422.
		boolean revoked = SCIMHelper.revoke(this.scimBaseUrl + this.scimTokenEndpoint, tokenId, accessToken, isIgnoreSSL);

		if (revoked)
		{
			// return 204
			setSuccess(response);
		}
		else
		{
			String msg = "Unable to revoke cdr_arrangement_id.";
			LOGGER.error(msg);
			setBadRequest(response);
		}
	}

	/**
	 * Returns null for a null object or when getString throws, for example because the claim is
	 * missing.
	 */
	private String getString(JSONObject tokenObject, String claim)
	{
		if (tokenObject == null)
		{
			return null;
		}
		try
		{
			return tokenObject.getString(claim);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Any listed failure is logged with the id passed through LogMessageEncoder, and null is
	 * returned so that doPost answers 422.
	 */
	private JSONObject getTokenObjectFromArrangementId(String cdrArrangementId, String accessToken)
	{
		JSONObject tokenObject = null;
		try
		{
			tokenObject = SCIMHelper.searchObjectId(this.scimBaseUrl + this.scimTokenEndpoint, accessToken, null,"cdr_arrangement_id", cdrArrangementId, isIgnoreSSL);
		}
		catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | HttpException
				| UnrecoverableKeyException | IOException | JSONException e)
		{
			LOGGER.error(LogMessageEncoder.encode("There was an error searching for the specified arrangement: " + cdrArrangementId), e);
		}

		return tokenObject;
	}

	public void destroy()
	{
	}

	/**
	 * A null or whitespace-only init parameter yields defaultValue, which may itself be null.
	 */
	private String getConfiguration(ServletConfig config, String configurationName, String defaultValue)
	{
		String configurationValue = config.getInitParameter(configurationName);

		if (configurationValue == null || configurationValue.trim().equals(""))
		{
			configurationValue = defaultValue;
		}

		return configurationValue;
	}

	/**
	 * Closing the writer through try-with-resources finishes the response body; a failure to write
	 * is only logged and the 401 status stays.
	 */
	private void setUnauthorized(HttpServletResponse response)
	{
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		try (PrintWriter writer = response.getWriter())
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("error", "invalid_client");
			responseObj.put("error_description", "Unable to verify bearer token");
			writer.print(responseObj.toString(4));

		}
		catch (IOException | JSONException e)
		{
			LOGGER.error("Error creating error payload");
		}
	}

	private void setBadRequest(HttpServletResponse response)
	{
		// Every rejected input uses 422 Unprocessable Entity together with an invalid_request
		// body.
		response.setStatus(HttpStatus.SC_UNPROCESSABLE_ENTITY);

		try (PrintWriter writer = response.getWriter())
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("error", "invalid_request");
			responseObj.put("error_description", "The client submitted an invalid arrangement identifier or the identifier could not be found");
			writer.print(responseObj.toString(4));

		}
		catch (IOException | JSONException e)
		{
			LOGGER.error("Error creating error payload");
		}
	}

	private void setSuccess(HttpServletResponse response) throws IOException
	{
		// 204 carries no body, so nothing is written here.
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}
}
