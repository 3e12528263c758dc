package cytezo

public enum class Environment {
    EU, US, DEV;

    public val baseUrl: String
        // The system property "cytezo.baseUrl" points the SDK at another server (a local stand-in).
        get() = System.getProperty("cytezo.baseUrl") ?: when (name) {
            US.name -> "https://us.sdk-host.example/"
            DEV.name -> "https://dev.sdk-host.example/"
            else -> "https://sdk-host.example/"
        }


    public companion object {
        /**
         * Case-insensitive. Null or any unrecognized value falls back to EU, never throwing.
         */
        public fun fromString(environment: String?): Environment {
            return when (environment?.lowercase()) {
                "us" -> US
                "dev" -> DEV
                else -> EU
            }
        }
    }
}
