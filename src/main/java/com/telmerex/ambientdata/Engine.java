/*
 * Builds claim processors from cartridge definitions and calls them at request start, request end
 * and session start. The constructor creates one instance per processor URI. It then puts those
 * instances into three lists, one per event, ordered by a DependencyAnalyzer using that event's
 * checker. Each on* method walks its list in that order against the caller's ClaimStore. The lists
 * are fixed after construction, and the same instance can appear in several of them.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Engine implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(Engine.class);
    /**
     * Each list is filled once in the constructor, wrapped as unmodifiable, and shared by every
     * later call of the matching on* method.
     */
    private final List<ClaimProcessor> requestStartClaimProcessors;
    private final List<ClaimProcessor> requestEndClaimProcessors;
    private final List<ClaimProcessor> sessionStartClaimProcessors;

    /**
     * Needs every cartridge's processor definitions up front, because the ordering is worked out
     * across cartridges, not within each one.
     */
    Engine(final Set<CartridgeDefinition> cartridgeDefinitions) throws AmbientDataException {
        final Set<ClaimProcessorDefinition> claimProcessorDefinitions = new HashSet<>();
        final Map<URI, ClaimProcessor> claimProcessors = new HashMap<>();
        for (CartridgeDefinition cd : cartridgeDefinitions) {
            for (ClaimProcessorDefinition cpd : cd.getClaimProcessorDefinitions()) {
                claimProcessorDefinitions.add(cpd);
                try {
                    // newInstance needs an accessible no-argument constructor. The map is keyed by
                    // URI, so a later definition with the same URI replaces the instance stored
                    // for an earlier one.
                    claimProcessors.put(cpd.getUri(), cpd.getImplementationClass().newInstance());
                } catch (InstantiationException ex) {
                    throw new AmbientDataException("Error while instantiating claim processor: "
                        + cpd.getUri(), ex);
                } catch (IllegalAccessException ex) {
                    throw new AmbientDataException("Error while instantiating claim processor: "
                        + cpd.getUri(), ex);
                }
            }
        }
        // The same processor instances are used for all three orderings, so state a processor
        // keeps in fields is shared between its event methods.
        this.requestStartClaimProcessors = orderRequestStartClaimProcessors(
            claimProcessorDefinitions, claimProcessors);
        this.requestEndClaimProcessors = orderRequestEndClaimProcessors(
            claimProcessorDefinitions, claimProcessors);
        this.sessionStartClaimProcessors = orderSessionStartClaimProcessors(
            claimProcessorDefinitions, claimProcessors);
    }

    private static List<ClaimProcessor> orderRequestStartClaimProcessors(
            Set<ClaimProcessorDefinition> claimProcessorDefinitions,
            Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        // The analyzer gets the whole definition set plus a checker for this event. Only the
        // checker differs between the three order methods.
        List<ClaimProcessorDefinition> ordered = new DependencyAnalyzer<ClaimProcessorDefinition>().determineOrder(
            claimProcessorDefinitions, REQUEST_START_CHECKER);
        List<ClaimProcessor> result = new ArrayList<>();
        for (ClaimProcessorDefinition cpd : ordered) {
            // Turns each ordered definition back into the instance created for its URI in the
            // constructor.
            result.add(claimProcessors.get(cpd.getUri()));
        }
        return Collections.unmodifiableList(result);
    }

    private static List<ClaimProcessor> orderRequestEndClaimProcessors(
            Set<ClaimProcessorDefinition> claimProcessorDefinitions,
            Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        List<ClaimProcessorDefinition> ordered = new DependencyAnalyzer<ClaimProcessorDefinition>().determineOrder(
            claimProcessorDefinitions, REQUEST_END_CHECKER);
        List<ClaimProcessor> result = new ArrayList<>();
        for (ClaimProcessorDefinition cpd : ordered) {
            result.add(claimProcessors.get(cpd.getUri()));
        }
        return Collections.unmodifiableList(result);
    }

    private static List<ClaimProcessor> orderSessionStartClaimProcessors(
            Set<ClaimProcessorDefinition> claimProcessorDefinitions,
            Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        List<ClaimProcessorDefinition> ordered = new DependencyAnalyzer<ClaimProcessorDefinition>().determineOrder(
            claimProcessorDefinitions, SESSION_START_CHECKER);
        List<ClaimProcessor> result = new ArrayList<>();
        for (ClaimProcessorDefinition cpd : ordered) {
            result.add(claimProcessors.get(cpd.getUri()));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Each processor's AmbientDataException is caught and logged, so one failing processor does
     * not stop the rest. Unchecked exceptions are not caught, and they end the loop.
     */
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
    	for (ClaimProcessor cp : requestStartClaimProcessors) {
    		try{
    			cp.onRequestStart(claimStore);
    		}catch(AmbientDataException ex){
    			// Logs the processor's class name, because the instance has no URI available here.
    			LOG.error("Exception in onRequestStart, claim processor: "+cp.getClass().getName(), ex);
    		}
    	}	
    }

    /**
     * Same dispatch as onRequestStart, using the request-end ordering and each processor's
     * onRequestEnd.
     */
    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
    	for (ClaimProcessor cp : requestEndClaimProcessors) {
    		try{
    			cp.onRequestEnd(claimStore);
    		}catch(AmbientDataException ex){
    			LOG.error("Exception in onRequestEnd, claim processor: "+cp.getClass().getName(), ex);
    		}
	    }
    }

    /**
     * Same dispatch again, using the session-start ordering and each processor's onSessionStart.
     */
    public void onSessionStart(final ClaimStore claimStore) throws AmbientDataException {
    	for (ClaimProcessor cp : sessionStartClaimProcessors) {
    		try{
    			cp.onSessionStart(claimStore);
    		}catch(AmbientDataException ex){
    			LOG.error("Exception in onSessionStart, claim processor: "+cp.getClass().getName(), ex);
    		}
    	}  
    }

    

    /**
     * Reports that first depends on second when second's request-start outputs share a claim with
     * first's request-start inputs. For example, if A reads claim X and B writes X, then
     * dependsOn(A, B) is true and dependsOn(B, A) is false unless B also reads something A writes.
     */
    private final static DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> REQUEST_START_CHECKER = new DependencyAnalyzer.DepChecker<ClaimProcessorDefinition>() {
        @Override
        public boolean dependsOn(final ClaimProcessorDefinition first, final ClaimProcessorDefinition second) {
            // A definition built without a RequestStart element has the EMPTY spec, so it neither
            // reads nor writes claims here.
            final Set<ClaimDefinition> in = first.getOnRequestStartMethodSpec().getInputClaimDefinitions();
            final Set<ClaimDefinition> out = second.getOnRequestStartMethodSpec().getOutputClaimDefinitions();
            // Stops at the first shared claim. An empty output set, or no overlap at all, gives
            // false.
            for (ClaimDefinition claimDefinition : out) {
                if (in.contains(claimDefinition)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Same test as REQUEST_START_CHECKER, but reading each definition's request-end method spec.
     */
    private final static DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> REQUEST_END_CHECKER = new DependencyAnalyzer.DepChecker<ClaimProcessorDefinition>() {
        @Override
        public boolean dependsOn(final ClaimProcessorDefinition first, final ClaimProcessorDefinition second) {
            final Set<ClaimDefinition> in = first.getOnRequestEndMethodSpec().getInputClaimDefinitions();
            final Set<ClaimDefinition> out = second.getOnRequestEndMethodSpec().getOutputClaimDefinitions();
            for (ClaimDefinition claimDefinition : out) {
                if (in.contains(claimDefinition)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Same test again, on the session-start method specs.
     */
    private final static DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> SESSION_START_CHECKER = new DependencyAnalyzer.DepChecker<ClaimProcessorDefinition>() {
        @Override
        public boolean dependsOn(final ClaimProcessorDefinition first, final ClaimProcessorDefinition second) {
            final Set<ClaimDefinition> in = first.getOnSessionStartMethodSpec().getInputClaimDefinitions();
            final Set<ClaimDefinition> out = second.getOnSessionStartMethodSpec().getOutputClaimDefinitions();
            for (ClaimDefinition claimDefinition : out) {
                if (in.contains(claimDefinition)) {
                    return true;
                }
            }
            return false;
        }
    };
}
