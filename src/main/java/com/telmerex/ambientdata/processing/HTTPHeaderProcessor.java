package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.crypto.HashDigestUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The HTTP Header processor is responsible for adding and validating digest on the headers and cookies.
 */
public class HTTPHeaderProcessor
{
    private static final Logger LOG = LoggerFactory.getLogger(HTTPHeaderProcessor.class);

    /**
     * A signed header looks like "value&digest_<digest>", built by appendDigestToHeader and parsed
     * by validateHttpHeader.
     */
    private static final String DIGEST_SEPARATOR = "_";
    private static final String HEADER_SEPARATOR = "&";
    private static final String DIGEST = "digest";
    /**
     * The same keyed algorithm must be used for signing and checking, or no digest will ever
     * match.
     */
    private static final String ALGORITHM = "HmacSHA256";
    private static final Pattern HEADER_SPLITTER = Pattern.compile(HEADER_SEPARATOR);
    private static final Pattern DIGEST_SPLITTER = Pattern.compile(DIGEST_SEPARATOR);

    /**
     * A null key turns signing off: headers pass through unchanged and isProcessorEnabled reports
     * false.
     */
    private String digestKey;
    /**
     * Until this date passes, failed checks are not logged as warnings; see isValidationActive.
     */
    private Date gracePeriodEndDate;

    /**
     * @throws ConfigurationException
     *             indicates problems while reading the HTTP Header and Cookie digest configuration.
     */
    public HTTPHeaderProcessor() throws ConfigurationException
    {
        AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();

        if (ambientDataConfig != null)
        {
            this.digestKey = ambientDataConfig.getDigestKey();

            if (this.digestKey == null)
            {
                LOG.info("The DigestKey was not configured, so no digest will be " +
                        "added to the headers and cookies and they won't be validated!");
            }

            this.gracePeriodEndDate = ambientDataConfig.getGracePeriodEndDate();
        }
        else
        {
            // Without configuration the key and grace period cannot be known, so construction
            // fails outright.
            throw new ConfigurationException("Ambient Data framework configuration was not properly initialized!");
        }
    }

    /**
     * Calculates the header with digest.
     * 
     * @param content
     *            header value that should be digested.
     * @return the header value with the digest
     */
    public String createValidHttpHeader(String content)
    {
        String header = null;
        // With no key, or null content, the content is returned as-is, including null.
        if (this.digestKey != null && content != null)
        {
            try
            {
                // Any existing "&..." suffix is stripped first, so re-signing "a&digest_x" digests
                // just "a" and does not stack digests.
                content = this.cleanContent(content);
                String digest = HashDigestUtil.calculateDigest(this.digestKey, ALGORITHM, content.getBytes());
                header = this.appendDigestToHeader(content, digest);
            }
            catch (GeneralSecurityException e)
            {
                // On a digest failure the method returns null, not the unsigned content.
                LOG.error("An error occurred while calculating digest!", e);
            }
        }
        else
        {
            header = content;
        }

        return header;
    }

    /**
     * Cleans the header content from the digest.
     * 
     * @param content
     *            header content that might contain digest.
     * @return the content without the digest
     */
    public String cleanContent(String content)
    {
        // Keeps only the text before the first "&"; for example "a&b&c" becomes "a". Content
        // without "&" comes back unchanged.
        String[] headerElements = HEADER_SPLITTER.split(content);
        if (headerElements != null && headerElements.length > 0)
        {
            content = headerElements[0];
        }

        return content;
    }

    /**
     * Validates the header value for the digest.
     * 
     * @param header
     *            header value that might contain digest.
     * @return true if the header contains valid digest or false if the digest is missing or invalid.
     */
    public boolean validateHttpHeader(String header)
    {
        String[] headerElements = HEADER_SPLITTER.split(header);
        boolean isHeaderValid = false;
        boolean isValidationActive = this.isValidationActive();

        String calculatedDigest = null;
        String foundDigest;
        String headerValue;
        String[] digestElement;

        try
        {
            // The second element must begin with "digest"; any later "&" parts are ignored.
            if (headerElements != null && headerElements.length > 1 &&
                    headerElements[1] != null && headerElements[1].startsWith(DIGEST))
            {
                foundDigest = null;
                digestElement = DIGEST_SPLITTER.split(headerElements[1]);

                // Exactly one "_" is allowed, so "digest_a_b" splits into three parts and is
                // treated as having no digest.
                if (digestElement != null && digestElement.length == 2 && DIGEST.equals(digestElement[0]))
                {
                    foundDigest = digestElement[1];
                }
                else if (isValidationActive)
                {
                    LOG.warn("The header value {} doesn't contain the digest!", header);
                }

                headerValue = headerElements[0];
                if (foundDigest != null && headerValue != null)
                {
                    // The digest is recomputed over the first element only, the same text
                    // createValidHttpHeader signed.
                    calculatedDigest = HashDigestUtil.calculateDigest(this.digestKey, ALGORITHM, headerValue.getBytes());
                    // Padding "=" is removed from both sides, so a digest sent with or without
                    // base64 padding compares equal; the comparison takes constant time.
                    if (calculatedDigest != null && MessageDigest.isEqual(calculatedDigest.replace("=", "").getBytes(),
                            foundDigest.replace("=", "").getBytes()))
                    {
                        isHeaderValid = true;
                    }
                    else if (isValidationActive)
                    {
                        LOG.warn("The header value {} doesn't contain a valid digest!", header);
                    }
                }
                else if (isValidationActive)
                {
                    LOG.warn("The header value {} is not valid!", header);
                }
            }
            else if (isValidationActive)
            {
                LOG.warn("The header value {} doesn't contain the digest!", header);
            }
        }
        catch (GeneralSecurityException e)
        {
            LOG.error("An error occurred while calculating digest!", e);
        }

        // The outcome is the same during the grace period; only the warnings are held back, and
        // callers decide whether to act on a false result.
        return isHeaderValid;
    }

    /**
     * Verifies if the validation should be active or not.
     * The actual validation should be performed when the grace period is not active.
     * 
     * @return true if the headers and cookies digest validation should be performed
     */
    public boolean isValidationActive()
    {
        if (this.gracePeriodEndDate != null)
        {
            Date currentDate = new Date();
            // Inside the grace period, meaning strictly before the end date, validation counts as
            // inactive; at or after it, validation is active.
            if (currentDate.getTime() < this.gracePeriodEndDate.getTime())
            {
                LOG.debug("The HTTP header validation is in the grace period!");
                return false;
            }
        }
        LOG.debug("The HTTP header validation is active!");
        return true;
    }

    /**
     * Returns if HTTP Header processor is enabled.
     * 
     * @return {@code true} if processor is enabled
     */
    public boolean isProcessorEnabled()
    {
        return this.digestKey != null;
    }

    /**
     * Appends digest to the header.
     * 
     * @param headerValue
     *            the header value
     * @param digest
     *            the digest
     * @return new header value containing digest.
     */
    private String appendDigestToHeader(String headerValue, String digest)
    {
        StringBuilder result = new StringBuilder();
        // Yields for example "value&digest_abc=", which cleanContent and validateHttpHeader split
        // apart again.
        result.append(headerValue)
                .append(HEADER_SEPARATOR)
                .append(DIGEST)
                .append(DIGEST_SEPARATOR)
                .append(digest);
        return result.toString();
    }
}
