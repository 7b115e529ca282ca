// Stand-in for Cling's VideoItem (a ContentDirectory video entry).
package org.fourthline.cling.support.model.item;

public class VideoItem extends Item {
}
