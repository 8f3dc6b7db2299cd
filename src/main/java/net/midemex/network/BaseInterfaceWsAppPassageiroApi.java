package net.midemex.network;

/**
 * Retrofit service of the passenger web service (WS_APP_PASSAGEIRO_URL).
 */
public interface BaseInterfaceWsAppPassageiroApi {
}
