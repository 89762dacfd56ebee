package io.apis.ai
