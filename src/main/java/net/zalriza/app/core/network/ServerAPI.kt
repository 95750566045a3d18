package net.zalriza.app.core.network
