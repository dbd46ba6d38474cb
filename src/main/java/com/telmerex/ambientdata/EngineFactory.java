/*
 * Builds an Engine from the ambient data configuration. It turns each cartridge's configuration
 * into a CartridgeDefinition holding claim processor definitions. Claim definitions are read per
 * cartridge into a URI map, and processor input and output specs resolve their claims against that
 * map. A processor definition comes either from a configured provider class or from RequestStart,
 * RequestEnd and SessionStart child elements. ConfigurationExceptions raised anywhere below are
 * logged and rethrown as AmbientDataException.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimProcessorConfigProvider;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorMethodSpec;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EngineFactory {
    private static final Logger LOG = LoggerFactory.getLogger(EngineFactory.class);

    private EngineFactory() { }

    /**
     * Builds a fresh Engine on each call, so configuration changes are picked up only by engines
     * created afterwards.
     */
    public static Engine newEngine() throws AmbientDataException {
        try {
            final AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();
            final Set<CartridgeDefinition> cartridgeDefinitions = new HashSet<CartridgeDefinition>();
            for (Configuration config : ambientDataConfig.getCartridgeConfigurations()) {
                cartridgeDefinitions.add(cartridgeDefinitionFromConfig(config));
            }
            return new Engine(cartridgeDefinitions);
        } catch (ConfigurationException ex) {
            LOG.error("Unable to configure the AmbientData Framework", ex);
            // Only ConfigurationException is logged and wrapped here. AmbientDataException raised
            // by the helpers, such as a missing implementation class, propagates without this log
            // entry.
            throw new AmbientDataException("Error while configuring ambient data framework", ex);
        }
    }

	private static CartridgeDefinition cartridgeDefinitionFromConfig(Configuration cartridgeConfig) throws AmbientDataException, ConfigurationException {
		final String uri = cartridgeConfig.getAttribute("Uri");
		final String description = cartridgeConfig.getAttribute("Description", null);
		// Scoped to one cartridge. Claims declared in another cartridge are not visible here. If
		// two entries share a URI, the later one wins.
		final Map<URI, ClaimDefinition> claimDefinitions = new HashMap<URI, ClaimDefinition>();
		for (Configuration config : ConfigurationHelper.getConfigurations(cartridgeConfig, "ClaimDefinitions/ClaimDefinition")) {
			ClaimDefinition cd = claimDefinitionFromConfig(config);
			claimDefinitions.put(cd.getUri(), cd);
		}
		final Set<ClaimProcessorDefinition> claimProcessorDefinitions = new HashSet<ClaimProcessorDefinition>();
		for (Configuration config : ConfigurationHelper.getConfigurations(cartridgeConfig, "ClaimProcessorDefinitions/ClaimProcessorDefinition")) {
			claimProcessorDefinitions.add(claimProcessorDefinitionFromConfig(config, claimDefinitions));
		}
		return new CartridgeDefinition(URI.create(uri), claimProcessorDefinitions, description);
	}

	/**
	 * Scope defaults to REQUEST. Subject and Description default to null.
	 */
	private static ClaimDefinition claimDefinitionFromConfig(Configuration claimDefConfig) throws ConfigurationException {
		final String uri = claimDefConfig.getAttribute("Uri");
		final String scope = claimDefConfig.getAttribute("Scope", "REQUEST");
		final String subject = claimDefConfig.getAttribute("Subject", null);
		final String description = claimDefConfig.getAttribute("Description", null);
		// A Subject of "" is treated as no subject, giving null rather than URI.create("").
		return new ClaimDefinition(
            URI.create(uri), ClaimValueScope.valueOf(scope),
			(subject != null && !subject.equals("")) ? URI.create(subject) : null, description);
	}

	private static ClaimProcessorDefinition claimProcessorDefinitionFromConfig(Configuration claimProcDefConfig, Map<URI, ClaimDefinition> claimDefinitions) throws AmbientDataException, ConfigurationException
	{
		final String uri = claimProcDefConfig.getAttribute("Uri");
        final String configProviderClassName = claimProcDefConfig.getAttribute("ConfigProviderClass", null);
        final String implementationClassName = claimProcDefConfig.getAttribute("ImplementationClass", null);
        final String description = claimProcDefConfig.getAttribute("Description", null);
        // When configured to retrieve configuration from class
        if (configProviderClassName != null && !configProviderClassName.equals("")) {
            try {
                ClaimProcessorConfigProvider configProvider =
                    Class.forName(configProviderClassName).asSubclass(ClaimProcessorConfigProvider.class).newInstance();
                // The provider's definition is returned as is. ImplementationClass, Description
                // and any method-spec children of this element are ignored in this branch.
                return configProvider.getClaimProcessorDefinition(URI.create(uri));
            } catch (ClassNotFoundException ex) {
                throw new ConfigurationException(
                    "Cannot find claim processor configuration provider class: " + configProviderClassName, ex);
            } catch (InstantiationException ex) {
                throw new ConfigurationException(
                    "Cannot instantiate claim processor configuration provider class: " + configProviderClassName, ex);
            } catch (IllegalAccessException ex) {
                throw new ConfigurationException(
                    "Cannot instantiate claim processor configuration provider class: " + configProviderClassName, ex);
            }
        }
        // When configured in configuration file
        final ClaimProcessorMethodSpec requestStart =
                claimProcessorMethodSpecFromConfig(
                    ConfigurationHelper.getConfiguration(claimProcDefConfig, "RequestStart"), claimDefinitions);
        final ClaimProcessorMethodSpec requestEnd =
                claimProcessorMethodSpecFromConfig(
                    ConfigurationHelper.getConfiguration(claimProcDefConfig, "RequestEnd"), claimDefinitions);
        final ClaimProcessorMethodSpec sessionStart =
                claimProcessorMethodSpecFromConfig(
                    ConfigurationHelper.getConfiguration(claimProcDefConfig, "SessionStart"), claimDefinitions);
   		// The three method specs above come from the RequestStart, RequestEnd and SessionStart
   		// children. asSubclass throws ClassCastException if the class is not a ClaimProcessor.
   		try {
            return new ClaimProcessorDefinition(URI.create(uri), requestStart, requestEnd, sessionStart,
                Class.forName(implementationClassName).asSubclass(ClaimProcessor.class), description);
        } catch (ClassNotFoundException ex) {
            // Unlike the provider-class errors, this one is an AmbientDataException, so newEngine
            // passes it through instead of wrapping it.
            throw new AmbientDataException("Cannot find claim processor implementation class: "
                + implementationClassName, ex);
        }
	}

	/**
	 * Builds the input and output claim sets for one lifecycle method of a processor.
	 */
	private static ClaimProcessorMethodSpec claimProcessorMethodSpecFromConfig(Configuration methodSpecConfig, Map<URI, ClaimDefinition> claimDefinitions) throws ConfigurationException
	{
		// An absent method element yields a null spec here, not an empty one.
		if (methodSpecConfig == null) return null;
		Set<ClaimDefinition> inputClaims = new HashSet<ClaimDefinition>();
        Set<ClaimDefinition> outputClaims = new HashSet<ClaimDefinition>();
        for (Configuration config : ConfigurationHelper.getConfigurations(methodSpecConfig, "InputClaims/ClaimDefinition"))
        {
            final String uri = config.getAttribute("Uri");
            // A reference to a claim the cartridge declares reuses that definition, scope
            // included. For example, a cartridge claim X declared with Scope SESSION stays SESSION
            // here. An undeclared URI is built from this element's own attributes, so without a
            // Scope it gets REQUEST.
            ClaimDefinition cd = claimDefinitions.get(URI.create(uri));
            if (cd == null) {
                cd = claimDefinitionFromConfig(config);
            }
            inputClaims.add(cd);
        }
        for (Configuration config : ConfigurationHelper.getConfigurations(methodSpecConfig, "OutputClaims/ClaimDefinition"))
        {
            final String uri = config.getAttribute("Uri");
            // Outputs are resolved the same way as inputs. Listing the same claim twice collapses
            // to one set entry only as far as ClaimDefinition equality allows.
            ClaimDefinition cd = claimDefinitions.get(URI.create(uri));
            if (cd == null) {
                cd = claimDefinitionFromConfig(config);
            }
            outputClaims.add(cd);
        }
		return new ClaimProcessorMethodSpec(inputClaims, outputClaims);
	}
}
