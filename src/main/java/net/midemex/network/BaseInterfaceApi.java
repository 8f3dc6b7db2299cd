package net.midemex.network;

/**
 * Retrofit service of the core web service (BASE_URL) and of the repository (REPO_URL).
 */
public interface BaseInterfaceApi {
}
