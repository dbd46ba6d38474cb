/*
 * Reads cd_ambient_conf.xml with its schema and turns it into typed settings held in fields:
 * security values, the instance ID with its separator suffix, excluded paths, globally accepted
 * claims, the cookie claim name and default, the ADF cookie prefix, the header grace period end
 * date, and a map from claim URI to value scope. The constructor parses in a fixed order, because
 * the claim-scope map needs cookieClaimName and the cartridge files named in the main file. A
 * synchronized static accessor creates one shared instance lazily. Cookie, white-list and
 * cartridge lookups query the held Configuration tree again on each call.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to load and keep the configuration of the Ambient Data Framework.
 */
final public class AmbientDataConfig {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataConfig.class);
    /**
     * Appended to the configured InstanceID, so the ID itself may not contain it; the constructor
     * rejects IDs that do.
     */
    public static final String INSTANCE_ID_SEPARATOR = "_";
    private static final String GLOBALLY_ACCEPTED_CLAIMS = "GloballyAcceptedClaims";

    private static final String AMBIENT_CONFIG_FILE = "cd_ambient_conf.xml";
    private static final String AMBIENT_CONFIG_XSD = "schemas/cd_ambient_conf.xsd";
    private static final String AMBIENT_CONFIG_CARTRIDGE_XSD = "schemas/cd_ambient_cartridge_conf.xsd";

    /**
     * Lazily created shared instance, assigned only inside the synchronized getAmbientDataConfig,
     * so concurrent first calls build just one.
     */
    private static AmbientDataConfig ambientDataConfig;

    private final Configuration configuration;
    private final String requestValidator;
    private final String sharedSecret;
    private final String instanceID;
    private final List<String> excludedPaths;
    private final List<String> globallyAcceptedClaims;

    private List<String> ipAddressesWhiteList = new ArrayList<String>();

    private final Boolean defaultCookieClaimValue;
    private final URI cookieClaimName;
    private final String claimStoreProvider;
    private final String adfCookiePrefix;

    /**
     * Claim URI to value scope, filled once by initializeConfiguredClaimScopes at the end of
     * construction and only read afterwards.
     */
    private final Map<URI, ClaimValueScope> configuredClaimScopes = new HashMap<URI, ClaimValueScope>();

    /**
     * Null when GracePeriodEndDate is absent or could not be parsed.
     */
    private final Date headerGracePeriodEndDate;

    private final String digestKey;


    public AmbientDataConfig() throws ConfigurationException {
        super();
        // Read first because every later field is pulled from this tree by path; a
        // ConfigurationException here aborts construction.
        configuration = new XMLConfigurationReader().readConfiguration(AMBIENT_CONFIG_FILE, AMBIENT_CONFIG_XSD);
        // Missing elements yield the null default, which the matching getters then return as is.
        requestValidator = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/RequestValidator", null));
        sharedSecret = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/SharedSecret/text()", null));
        digestKey = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/HeaderValidation/DigestKey/text()", null));
        String id = ConfigurationHelper.getStringValue(configuration, "/Configuration/InstanceID", "telmerex");
        // Holds each Path element's text; a Path whose content cannot be read is logged and
        // skipped.
        excludedPaths = extractPathExclusions(ConfigurationHelper.getConfigurations(configuration, "/Configuration/ExcludedPaths/Path"));

        // The Security node may be null here; extractGloballyAcceptedClaims then returns an empty
        // list.
        globallyAcceptedClaims = extractGloballyAcceptedClaims(ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security"));

        // For example, InstanceID "site" becomes "site_", a missing InstanceID becomes "telmerex_",
        // and "site_a" is rejected.
        if (id.contains(INSTANCE_ID_SEPARATOR)) {
            throw new ConfigurationException("InstanceID contains reserved character: '_'.");
        }
        instanceID = id + INSTANCE_ID_SEPARATOR;
        // An empty or missing DefaultValue means true; otherwise Boolean.valueOf applies, so any
        // text but a case-insensitive "true" gives false, e.g. "yes" gives false.
        defaultCookieClaimValue = getCookieClaimDefaultValue(StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Cookies/CookieClaim/@DefaultValue", null)));
        // Falls back to the default cookie claim when the Name attribute is missing or malformed.
        cookieClaimName = getCookieClaimURI(ConfigurationHelper.getStringValue(configuration, "/Configuration/Cookies/CookieClaim/@Name", null));

        claimStoreProvider = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/ClaimStoreProvider", null));
        if (claimStoreProvider != null) {
            LOG.debug("Found claimStoreProvider definition in configuration file: {}.", claimStoreProvider);
        } else {
            LOG.debug("Not Found claimStoreProvider definition in configuration file. Using the default claimStoreProvider.");
        }

        // The prefix is the ADF cookie name plus a dot, e.g. a configured Name "ctx" gives "ctx.",
        // while an empty Name falls back to "TAFContext.".
        CookieConfig adfCookieConfig = getCookieConfiguration(CookieConfig.CookieType.ADF);
        if (StringUtils.isEmpty(adfCookieConfig.getCookieName())) {
            adfCookiePrefix = CookieConfig.CookieType.ADF.getDefaultName() + ".";
        } else {
            adfCookiePrefix = adfCookieConfig.getCookieName() + ".";
        }
        LOG.debug("Configured ADF cookie prefix: {}", adfCookiePrefix);

        ipAddressesWhiteList = loadIPAddresses();
        headerGracePeriodEndDate = loadGracePeriodEndDate();

        // Called last because it reads cookieClaimName and parses the cartridge files; a missing
        // or invalid cartridge file makes the constructor throw.
        initializeConfiguredClaimScopes();
    }

    /**
     * Seeds the session ID, tracking ID and cookie claim as SESSION, then adds each cartridge's
     * ClaimDefinition entries, whose Scope defaults to REQUEST. A URI already present keeps its
     * first scope unless a later definition says SESSION, which wins: REQUEST then SESSION ends as
     * SESSION, SESSION then REQUEST stays SESSION, and no cartridge can downgrade the three seeded
     * claims.
     */
    private void initializeConfiguredClaimScopes() throws ConfigurationException {
        configuredClaimScopes.put(WebClaims.SESSION_ID, ClaimValueScope.SESSION);
        configuredClaimScopes.put(WebClaims.TRACKING_ID, ClaimValueScope.SESSION);
        configuredClaimScopes.put(cookieClaimName, ClaimValueScope.SESSION);
        for (final Configuration cartridge : getCartridgeConfigurations()) {
            for (final Configuration claimDefinition : cartridge.getChild("ClaimDefinitions").getChildrenByName("ClaimDefinition")) {
                URI claimUri = URI.create(claimDefinition.getAttribute("Uri"));
                ClaimValueScope scope = ClaimValueScope.fromString(claimDefinition.getAttribute("Scope", ClaimValueScope.REQUEST.name()));
                if (configuredClaimScopes.containsKey(claimUri)) {
                    LOG.warn("Found multiple definitions of claim: {}", claimUri);
                    if (scope == ClaimValueScope.SESSION) {
                        LOG.warn("SESSION scope definition of multiply-defined claim takes precedence: {}", claimUri);
                        configuredClaimScopes.put(claimUri, ClaimValueScope.SESSION);
                    }
                } else {
                    configuredClaimScopes.put(claimUri, scope);
                }
            }
        }
    }

    /**
     * Returns null for a URI that was neither seeded nor defined in any cartridge.
     */
    public ClaimValueScope getConfiguredClaimScope(URI claimUri) {
        return configuredClaimScopes.get(claimUri);
    }

    /**
     * Builds a new set on each call from the scope map, so callers can change it without touching
     * the stored scopes.
     */
    public Set<URI> getConfiguredSessionScopeClaims() {
        Set<URI> sessionScopeClaims = new HashSet<URI>();
        for (Map.Entry<URI, ClaimValueScope> entry : configuredClaimScopes.entrySet()) {
            if (entry.getValue() == ClaimValueScope.SESSION) {
                sessionScopeClaims.add(entry.getKey());
            }
        }
        return sessionScopeClaims;
    }

    /**
     * The first successful call parses the file; if construction throws, the field stays null and
     * the next call tries again.
     */
    protected static synchronized AmbientDataConfig getAmbientDataConfig() throws ConfigurationException {
        if (ambientDataConfig == null) {
            ambientDataConfig =  new AmbientDataConfig();
        }

        return ambientDataConfig;
    }


    private Boolean getCookieClaimDefaultValue(String claimValue) {
        return StringUtils.isEmpty(claimValue) ? true : Boolean.valueOf(claimValue);
    }

    /**
     * Null gives the default cookie claim; text that URI.create rejects is logged at debug level
     * and also falls back to the default.
     */
    private URI getCookieClaimURI(String uri){
        if(uri == null){
            return WebClaims.DEFAULT_COOKIE_CLAIM;
        }
        try {
            return URI.create(uri);
        } catch (IllegalArgumentException e){
            LOG.debug("The URI could not be read from the config file. Probably missing or not configured properly.");
            return WebClaims.DEFAULT_COOKIE_CLAIM;
        }
    }

    public Date getGracePeriodEndDate() {
        return headerGracePeriodEndDate;
    }

    public URI getCookieClaimName() {
        return cookieClaimName;
    }

    public String getCookieClaimNameString() {
        return cookieClaimName.toString();
    }

    public Boolean getDefaultCookieClaimValue() {
        return defaultCookieClaimValue;
    }

    public String getRequestValidator() {
        return requestValidator;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public String getClaimStoreProvider() {
        return claimStoreProvider;
    }

    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this configuration.
     */
    public List<String> getExcludedPaths() {
        if (excludedPaths == null) {
            return new ArrayList<String>();
        }
        return excludedPaths;
    }

    public List<String> getGloballyAcceptedClaims() {
        if (globallyAcceptedClaims == null) {
            return new ArrayList<String>();
        }

        return globallyAcceptedClaims;
    }

    /**
     * True when at least one Claim was listed under GloballyAcceptedClaims, counting entries
     * without a Uri that were stored as empty strings.
     */
    public boolean isAcceptingForwardedClaims() {
        return globallyAcceptedClaims != null && globallyAcceptedClaims.size() > 0;
    }

    public String getADFCookiePrefix() {
        return adfCookiePrefix;
    }

    /**
     * Looks up the Cookie element whose Type matches the enum's XML attribute, e.g.
     * Type='Tracking' for TRACKING. A missing Name or Path attribute takes the enum default; a
     * missing element, or a ConfigurationException while reading it, yields both defaults.
     */
    public CookieConfig getCookieConfiguration(CookieConfig.CookieType cookieType) {
        Configuration cookieConfig = ConfigurationHelper.getConfiguration(configuration, "/Configuration/Cookies/Cookie[@Type='" + cookieType.getXmlAttribute() + "']");
        if (cookieConfig != null) {
            try {
                String name = cookieConfig.getAttribute("Name", cookieType.getDefaultName());
                String path = cookieType.getDefaultPath();
                if (cookieConfig.hasAttribute("Path")) {
                    path = cookieConfig.getAttribute("Path");
                }
                return new CookieConfig(name, path);
            } catch (ConfigurationException e) {
                LOG.debug("Unable to get cookie configuration, using default values");
            }
        }
        return new CookieConfig(cookieType.getDefaultName(), cookieType.getDefaultPath());
    }
    
    /**
     * Only checks that a Cookie element of that Type exists, whatever its attributes.
     */
    public boolean isCookieTypePresent (CookieConfig.CookieType cookieType){
		Configuration cookieConfig = ConfigurationHelper.getConfiguration(configuration, "/Configuration/Cookies/Cookie[@Type='" + cookieType.getXmlAttribute() + "']");
		if (cookieConfig != null)
			return true;
		else
			return false;
    }

    public String getDigestKey() {
        return digestKey;
    }

    /**
     * Expects the pattern yyyy-MM-dd'T'HH:mm:ss with no zone, so the value is read in the JVM
     * default time zone; SimpleDateFormat is lenient by default, so out-of-range fields roll over
     * instead of failing, and a malformed value is logged and leaves null.
     */
    private Date loadGracePeriodEndDate() {
        Date gracePeriodEndDate = null;
        try {
            String gracePeriodEndDateString =  StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/HeaderValidation/GracePeriodEndDate/text()", null));
            if (gracePeriodEndDateString != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                gracePeriodEndDate = sdf.parse(gracePeriodEndDateString);
            }
        } catch (ParseException e) {
            LOG.error("Could not parse the configured GracePeriodEndDate! Please check that the GracePeriodEndDate is in the right format: yyyy-MM-dd'T'HH:mm:ss", e);
        }
        return gracePeriodEndDate;
    }
    
    /**
     * Null when the Security element has no WhiteList child.
     */
    public Configuration getWhiteListFilterConfiguration() throws ConfigurationException {
    	return ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security/WhiteList");
    }
    
    public boolean isWhiteListFilterConfigured() throws ConfigurationException {
    	return getWhiteListFilterConfiguration() != null;
    }
    
    private List<String> loadIPAddresses() throws ConfigurationException {
    	return this.ipAddressesWhiteList;
    }
    
    /**
     * Reads the configuration again on each call; each child of IPAddresses with non-empty text
     * contributes that text trimmed, and an absent IPAddresses node gives an empty list.
     */
    public List<String> getIPAddresses() throws ConfigurationException {
    	List<String> ipAddresses = new ArrayList<String>();
    	Configuration ipAddressesNode = ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security/WhiteList/IPAddresses");
    	if (ipAddressesNode != null) {
    		for (Configuration ipAddress : ipAddressesNode.getChildren()) {
    			String ip = ipAddress.getContent();
    			if (StringUtils.isNotEmpty(ip)) {
    				ipAddresses.add(ip.trim());
    			}
    		}
    	}
    	return ipAddresses;
    }
    
    /**
     * Returns the trimmed Type attribute of WhiteList, or null when it is absent or empty; the
     * WhiteList node is used directly, so callers check isWhiteListFilterConfigured first.
     */
    public String getWhiteListFilterCustomClassName() throws ConfigurationException {
    	Configuration whiteListConfig = getWhiteListFilterConfiguration();
        if (whiteListConfig.hasAttribute("Type")) {
        	String type = whiteListConfig.getAttribute("Type");
        	if(StringUtils.isNotEmpty(type)){
        		return type.trim();
        	}
        }
        return null;
    }
    
    /**
     * Parses every Cartridge File on each call against the cartridge schema; a leading slash is
     * dropped, so "/cartridges/a.xml" is read as "cartridges/a.xml", and any unreadable or invalid
     * file propagates a ConfigurationException.
     */
    public List<Configuration> getCartridgeConfigurations() throws ConfigurationException {
        final List<Configuration> result = new ArrayList<Configuration>();
        for (final Configuration config : ConfigurationHelper.getConfigurations(configuration, "/Configuration/Cartridges/Cartridge")) {
        
            String fileName = config.getAttribute("File");
            if (fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }
            result.add(new XMLConfigurationReader().readConfiguration(fileName, AMBIENT_CONFIG_CARTRIDGE_XSD));
        }
        return result;
    }

    private List<String> extractPathExclusions(List<Configuration> paths) {
        List<String> pathList = new ArrayList<String>();
        for(Configuration  path : paths) {
            try {
                pathList.add(path.getContent());
            } catch (ConfigurationException e) {
                LOG.error("Exclusion path parsing error", e);
            }
        }
        return pathList;
    }

    /**
     * Collects each Claim's Uri attribute, using an empty string when it is absent. A null
     * Security node or a missing GloballyAcceptedClaims child gives an empty list, and a read
     * error is logged and returns whatever was collected before it.
     */
    private List<String> extractGloballyAcceptedClaims(Configuration securityConfiguration) {
        List<String> result = new ArrayList<String>();
        try {
            if ((securityConfiguration != null) && securityConfiguration.hasChild(GLOBALLY_ACCEPTED_CLAIMS)) {
                final List<Configuration> globalClaimConfList = securityConfiguration.getChild(GLOBALLY_ACCEPTED_CLAIMS).getChildrenByName("Claim");
                for (Configuration  globalClaims : globalClaimConfList) {
                    result.add(globalClaims.getAttribute("Uri", ""));
                }
            }
        } catch (ConfigurationException e) {
            LOG.error("Globally accepted claims parsing error.", e);
        }

        return result;

    }
}
