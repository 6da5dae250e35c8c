/* Stand-in for the engine's shared C++ runtime and OpenAL libraries: empty, so that the
 * launcher's System.loadLibrary calls find them. */
int stub_library_placeholder;
