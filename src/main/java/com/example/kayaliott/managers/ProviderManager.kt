/*
 * Keeps one shared instance that loads the active series providers from a registry, then fetches
 * each provider's categories one after another. Progress is published through loadingState and the
 * final result through providerData. The lookup and getter methods read cachedProviders or
 * providerData, which stay empty until initialize has run, so it must be called first. Network
 * calls run on Dispatchers.IO, while the state flows are written from the caller's context. Failed
 * fetches are logged and become empty lists or failed Results, and refresh clears the cached state
 * before running initialize again.
 */
package com.example.kayaliott.managers

import android.content.Context
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.api.getSeriesCategoriesSync
import com.example.kayaliott.api.getSeriesEpisodesSync
import com.example.kayaliott.api.getSeriesSync
import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.models.SeriesProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton manager for series providers and categories
 * Loads all providers and their categories
 */
class ProviderManager private constructor(private val context: Context) {

    /**
     * Built from the application context, because getInstance passes applicationContext into the
     * constructor.
     */
    private val apiService = ApiService(context)
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // State flows for UI observation
    private val _loadingState = MutableStateFlow(LoadingState())
    /**
     * Read-only view for observers. Each update replaces the whole LoadingState value.
     */
    val loadingState: StateFlow<LoadingState> = _loadingState.asStateFlow()

    /**
     * Holds an empty ProviderData until initialize finishes its loop, so observers never see
     * partial category results.
     */
    private val _providerData = MutableStateFlow(ProviderData())
    val providerData: StateFlow<ProviderData> = _providerData.asStateFlow()

    // Cached data
    private var cachedProviders: List<SeriesProvider> = emptyList()

    /**
     * Set to true even when no providers were found, so later initialize calls do not retry. Only
     * refresh clears it.
     */
    private var initialized = false

    companion object {
        /**
         * Volatile lets a thread on the unlocked fast path in getInstance see an instance
         * published by another thread.
         */
        @Volatile
        private var instance: ProviderManager? = null

        fun getInstance(context: Context): ProviderManager {
            // Double-checked locking: the second null check inside synchronized stops two racing
            // callers from each creating an instance.
            return instance ?: synchronized(this) {
                // Keeps the application context rather than the caller's context, so the
                // long-lived singleton does not hold on to an Activity.
                instance ?: ProviderManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * loadedProviders counts the providers already finished. currentProvider is set only while a
     * provider is being loaded.
     */
    data class LoadingState(
        val isLoading: Boolean = false,
        val currentProvider: String? = null,
        val loadedProviders: Int = 0,
        val totalProviders: Int = 0
    )

    /**
     * providers lists every active provider, including those whose categories failed.
     * categoriesByProvider is keyed by provider code and holds only providers that returned
     * categories.
     */
    data class ProviderData(
        val providers: List<SeriesProvider> = emptyList(),
        val categoriesByProvider: Map<String, List<SeriesCategory>> = emptyMap(),
        val allCategories: List<SeriesCategory> = emptyList(),
        val healthyProvidersCount: Int = 0
    )

    /**
     * Initialize provider data
     * Fetches all providers and their categories sequentially
     */
    suspend fun initialize() {
        if (initialized) {
            println("ProviderManager: Already initialized, skipping")
            return
        }

        println("ProviderManager: Starting initialization...")

        // Step 1: Fetch registry
        _loadingState.value = LoadingState(isLoading = true)
        /**
         * An empty list means either that there are no active providers or that the registry fetch
         * failed, because fetchProviders reports both the same way.
         */
        val providers = fetchProviders()
        cachedProviders = providers

        /**
         * With nothing to load, the empty state is published and the manager is marked
         * initialized.
         */
        if (providers.isEmpty()) {
            println("ProviderManager: No providers available")
            _loadingState.value = LoadingState(isLoading = false)
            _providerData.value = ProviderData()
            initialized = true
            return
        }

        println("ProviderManager: Found ${providers.size} providers: ${providers.map { it.name }}")
        _loadingState.value = LoadingState(
            isLoading = true,
            loadedProviders = 0,
            totalProviders = providers.size
        )

        // Step 2: Fetch categories per provider sequentially (one at a time)
        val categoriesByProvider = mutableMapOf<String, List<SeriesCategory>>()
        var healthyCount = 0

        for ((index, provider) in providers.withIndex()) {
            println("ProviderManager: Loading provider ${index + 1}/${providers.size}: ${provider.name}")

            // loadedProviders is the loop index, so with 3 providers the state reads 1 of 3 while
            // the second provider is loading.
            _loadingState.value = LoadingState(
                isLoading = true,
                currentProvider = provider.name,
                loadedProviders = index,
                totalProviders = providers.size
            )

            // Load one provider at a time
            val categories = loadProviderCategories(provider)

            // An empty category list is treated like a failure: the provider is left out of the
            // map and not counted as healthy.
            if (categories.isNotEmpty()) {
                categoriesByProvider[provider.code] = categories
                healthyCount++
                println("ProviderManager: ${provider.name} loaded successfully (${categories.size} categories)")
            } else {
                println("ProviderManager: ${provider.name} failed or has no categories (skipping)")
            }

            // Wait before next provider
            delay(100)
        }

        // Step 3: Flatten all categories for combined views
        val allCategories = categoriesByProvider.values.flatten()

        /**
         * Published in one assignment after all providers are processed. allCategories keeps the
         * map's insertion order, which is the registry order.
         */
        _providerData.value = ProviderData(
            providers = providers,
            categoriesByProvider = categoriesByProvider,
            allCategories = allCategories,
            healthyProvidersCount = healthyCount
        )

        /**
         * currentProvider falls back to null here, and loadedProviders equals totalProviders even
         * if some providers failed.
         */
        _loadingState.value = LoadingState(
            isLoading = false,
            loadedProviders = providers.size,
            totalProviders = providers.size
        )

        /**
         * Set only after both flows are published, so isInitialized returning true means
         * providerData is complete.
         */
        initialized = true
        println("ProviderManager: Initialization complete. $healthyCount/${providers.size} providers loaded, ${allCategories.size} total categories")
    }

    /**
     * Fetch all active series providers from registry
     */
    private suspend fun fetchProviders(): List<SeriesProvider> = withContext(Dispatchers.IO) {
        try {
            val result = apiService.fetchSeriesProvidersSync()
            if (result.isSuccess) {
                val response = result.getOrNull()
                // Keeps only providers whose status is exactly "active". A successful result with
                // a null response or null providers list yields an empty list.
                response?.providers?.filter { it.status == "active" } ?: emptyList()
            } else {
                println("ProviderManager: Registry fetch failed: ${result.exceptionOrNull()?.message}")
                emptyList()
            }
        } catch (e: Exception) {
            println("ProviderManager: Exception fetching providers: ${e.message}")
            emptyList()
        }
    }

    /**
     * Load categories from a single provider (with exception handling)
     * Returns empty list on failure
     */
    private suspend fun loadProviderCategories(provider: SeriesProvider): List<SeriesCategory> =
        withContext(Dispatchers.IO) {
            try {
                // Any failure result or exception becomes an empty list, which initialize reads as
                // an unhealthy provider.
                val result = apiService.getSeriesCategoriesSync(provider)
                if (result.isSuccess) {
                    result.getOrNull()?.categories ?: emptyList()
                } else {
                    println("ProviderManager: Categories fetch failed for ${provider.name}: ${result.exceptionOrNull()?.message}")
                    emptyList()
                }
            } catch (e: Exception) {
                println("ProviderManager: Exception loading categories for ${provider.name}: ${e.message}")
                emptyList()
            }
        }

    /**
     * Get series for a specific category from a provider
     */
    suspend fun getSeriesForCategory(
        providerCode: String,
        categoryId: String,
        page: Int = 1,
        limit: Int = 50
    ): Result<GeoSeriesListResponse> = withContext(Dispatchers.IO) {
        try {
            // The lookup uses the cache filled by initialize, so before initialization, during
            // refresh, or for an inactive code, the call fails with "Provider not found".
            val provider = cachedProviders.find { it.code == providerCode }
            if (provider == null) {
                println("ProviderManager: Provider $providerCode not found")
                return@withContext Result.failure(Exception("Provider not found"))
            }
            // Returns ApiService's Result unchanged. Only exceptions thrown by the call itself are
            // wrapped by the catch below.
            apiService.getSeriesSync(provider, categoryId, page, limit)
        } catch (e: Exception) {
            println("ProviderManager: Exception getting series: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Get episodes for a specific series from a provider
     */
    suspend fun getEpisodesForSeries(
        providerCode: String,
        seriesId: Int
    ): Result<GeoEpisodesResponse> = withContext(Dispatchers.IO) {
        try {
            val provider = cachedProviders.find { it.code == providerCode }
            if (provider == null) {
                println("ProviderManager: Provider $providerCode not found")
                return@withContext Result.failure(Exception("Provider not found"))
            }
            apiService.getSeriesEpisodesSync(provider, seriesId)
        } catch (e: Exception) {
            println("ProviderManager: Exception getting episodes: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Force refresh all provider data
     */
    suspend fun refresh() {
        // Clearing the flag and the caches first makes initialize reload everything. Until it
        // finishes, the lookups and getters return nothing.
        initialized = false
        cachedProviders = emptyList()
        _providerData.value = ProviderData()
        initialize()
    }

    /**
     * Get provider by code from cache
     */
    fun getProviderByCode(providerCode: String): SeriesProvider? {
        return cachedProviders.find { it.code == providerCode }
    }

    /**
     * Get all providers from cache
     */
    fun getAllProviders(): List<SeriesProvider> {
        // Returns the active providers, including any whose category fetch failed.
        return cachedProviders
    }

    /**
     * Get categories for a specific provider from cache
     */
    fun getCategoriesForProvider(providerCode: String): List<SeriesCategory> {
        // Reads the published providerData, so an unknown provider, a failed provider, or a call
        // made before initialization gives an empty list.
        return _providerData.value.categoriesByProvider[providerCode] ?: emptyList()
    }

    /**
     * Check if manager is initialized
     */
    fun isInitialized(): Boolean = initialized
}
