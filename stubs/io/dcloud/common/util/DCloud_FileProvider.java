package io.dcloud.common.util;

import androidx.core.content.FileProvider;

/**
 * Stand-in for the uni-app host's FileProvider: a plain androidx FileProvider.
 */
public class DCloud_FileProvider extends FileProvider {
}
