function openImage(src) {
    window.injectedObject.openImage(src);
}
