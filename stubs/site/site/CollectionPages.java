package site;

/** Part of the stand-in for the fiction site, which can't be had here: the pages of one area. */
class CollectionPages {
	static void register(Site s) {
	}
}
