/* Stand-in for the appda SDK's native library: empty, so that System.loadLibrary("appdalib") loads. */
