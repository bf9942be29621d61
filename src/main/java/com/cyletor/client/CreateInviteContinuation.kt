package com.cyletor.client
