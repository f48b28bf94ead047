package com.galvevik.vera.grid.portal.model
