// Stand-in for the Rong IM image message.
package io.rong.message;

import io.rong.imlib.RongIMClient;

public class ImageMessage extends RongIMClient.MessageContent {
}
