/**
 * Makes every type in this package non-null unless annotated otherwise.
 */
@NotNullByDefault
package dev.overlord.luamodautomator;

import org.jetbrains.annotations.NotNullByDefault;
