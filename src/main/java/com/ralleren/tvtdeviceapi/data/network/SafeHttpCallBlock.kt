package com.ralleren.tvtdeviceapi.data.network
