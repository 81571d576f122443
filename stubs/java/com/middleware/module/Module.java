// Stand-in for the middleware module SDK (com.middleware.module), which no registry serves.
// The app only passes modules around as this type.
package com.middleware.module;

public interface Module {
}
