// Stand-in for Run & Bun AI for RCT (not available here): only the members this project calls.
package com.gitlab.surilexa.rbrctai.api.ai.config;

public record RunBunAIConfig(boolean teraEnabled, String preset) {
}
