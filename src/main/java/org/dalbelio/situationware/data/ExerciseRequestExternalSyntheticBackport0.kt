package org.dalbelio.situationware.data
