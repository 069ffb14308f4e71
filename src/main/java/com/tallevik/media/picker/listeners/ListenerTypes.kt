package com.tallevik.media.picker.listeners
