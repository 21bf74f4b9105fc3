/* Stand-in for the engine's C++ runtime, libgnustl_shared.so: empty, as the engine stand-in needs none. */
